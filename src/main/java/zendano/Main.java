/*
 * Command-line entry point: parses the XML specification named by the first argument into a
 * Specification with MetaParser, then passes it with the second argument to Generator, which
 * writes its output to standard output. Each failure prints a message to standard error and exits
 * with status 1.
 */
package zendano;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

public class Main
{
    public static void main(String[] args)
    {
	MetaParser metaparser;
	Specification specification;
	Generator generator;
	
	// Both arguments are required; any beyond the second are ignored.
	if (args.length < 2) {
	    System.err.println("USAGE: Main <spec.xml> <class name>");
	    System.exit(1);
	}
	try {
	    metaparser = new MetaParser();
	    specification = metaparser.process(new FileInputStream(args[0]));
	    generator = new Generator(specification, args[1]);
	    generator.generateParser(System.out);
	}
	catch (ParserConfigurationException e) {
	    System.err.println("Error: Cannot build XML parser: " + e.getMessage());
	    System.exit(1);
	}catch (IOException e) {
	    System.err.println("Error: Cannot read from stream: " + e.getMessage());
	    System.exit(1);
	}catch (MetaParsingException e) {
	    System.err.println("Error: Cannot parse specification: " + e.getMessage());
	    System.exit(1);
	}
    }
}
