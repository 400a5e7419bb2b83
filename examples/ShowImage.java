import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Parses the file named on the command line with the parser generated from
 * image.xml and prints the result.
 */
public class ShowImage
{
   public static void main(String[] args) throws Exception
   {
      // The stream is closed by the try block even when parse throws; args[0] must name the file.
      try (InputStream in = new FileInputStream(args[0])) {
         System.out.println(new Image(in).parse());
      }
   }
}
