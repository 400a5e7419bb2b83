/*
 * Turns a Specification into the Java source of a parser class extending zendano.AbstractParser,
 * printing it line by line to a PrintStream. generateParser fixes the order: header and
 * constructors, then one MiniParser per rule, then a public parse method bound to the start rule,
 * then the closing brace. Each rule's get method tries its option methods in turn and resets the
 * input position between tries. Each option emits code for its rule items in order, keeping value
 * items in _yy_1, _yy_2 and so on and its result in _yy_0. replaceDollars maps $n references in
 * embedded user code onto those variables.
 */
package zendano;

import java.io.PrintStream;

/**
 * A code generator takes a specification and generates a Java-based parser
 * from it.
 * 
 * In general, a single rule is represented by a nested class which implements
 * MiniParser. All parameters are passed in as constructor arguments. Each
 * option for the rule is represented by a method, "optionN". The "get" method
 * of a rule will call down to these method, backtracking if necessary.
 *  
 * @see AbstractParser.MiniParser
 */
public class Generator
{
   /**
    * Fully qualified names let the generated source use these types without needing imports.
    */
   private final static String RESULT        = "zendano.AbstractParser.Result";
   private final static String POSITION      = "zendano.AbstractParser.Position";
   private final static String IOEXCEPTION   = "java.io.IOException";
   private final static String INPUTSTREAM   = "java.io.InputStream";
   private final static String PARSEEXCEPTION   = "zendano.ParsingException";
   private final static String MINIPARSER       = "zendano.AbstractParser.MiniParser";
   /**
    * One indentation unit for the generated text; TAB2 to TAB6 are deeper nesting levels built
    * from it.
    */
   private final static String TAB = "   ";
   private final static String TAB2 = TAB + TAB;
   private final static String TAB3 = TAB + TAB + TAB;
   private final static String TAB4 = TAB + TAB + TAB + TAB;
   private final static String TAB5 = TAB + TAB + TAB + TAB + TAB;
   private final static String TAB6 = TAB + TAB + TAB + TAB + TAB + TAB;
   
   /**
    * Both fields are read throughout generation; className also names the anonymous subclasses
    * that subparse items create.
    */
   private final Specification spec;
   private final String className;
   
   public Generator(Specification spec, String className)
   {
      this.spec = spec;
      this.className = className;
   }
   
   /**
    * Generate a parser based on the specification. The class will be called
    * `className`.
    * 
    * @param output the stream the generated source is written to
    */
   public void generateParser(PrintStream output)
   {
      // The header opens the class brace that the final println closes, so it must come first.
      printHeader(output);
      
      // Rules are emitted in spec order, each as a member named _yy_rule_<name> that
      // parserConstructor refers to.
      for (int ruleNum = 0; ruleNum < spec.getNumRules(); ruleNum++) {
         Rule rule = spec.getRule(ruleNum);
         printRuleParser(rule,output);
      }
      
      printStart(spec.getStartRule(), output);
      
      output.println("}");
   }
   
   private void printHeader(PrintStream output)
   {
      // Headers are printed verbatim ahead of the class declaration; a null header prints nothing.
      if (spec.getHeaders() != null)
         output.println(spec.getHeaders());
      output.println("public class " + className + " extends zendano.AbstractParser {");
      output.println(TAB + "public " + className + "(" + INPUTSTREAM + " _input) {");
      // The spec's byte and bit order flags are baked in as boolean literals, for example
      // super(_input, true, false).
      output.println(TAB2 + "super(_input, " + spec.isByteOrderBE() + ", " + spec.isBitOrderBE() + ");");
      output.println(TAB + "}");
      
      output.println(TAB + "public " + className + "(byte[] _input) {");
      output.println(TAB2 + "super(_input, " + spec.isByteOrderBE() + ", " + spec.isBitOrderBE() + ");");
      output.println(TAB + "}");
   }
   
   /**
    * Escapes text so it can sit inside a generated Java string literal; for example, a predicate x
    * == "a" becomes x == \"a\". Characters not listed pass through unchanged.
    */
   private String escapeString(String name)
   {
      StringBuilder result = new StringBuilder(name.length());
      for (int n = 0; n < name.length(); n++) {
         char c = name.charAt(n);
         switch (c) {
         case '\n':
            result.append("\\n");
            break;
         case '\r':
            result.append("\\r");
            break;
         case '\t':
            result.append("\\t");
            break;
         case '\\':
            result.append("\\\\");
            break;
         case '"':
            result.append("\\\"");
            break;
         default:
            result.append(c);
            break;
         }
      }
      return result.toString();
   }
   
   /**
    * A rule without parameters becomes a final field holding an anonymous MiniParser. A rule with
    * parameters becomes a nested class that is constructed anew at each use with its actuals. The
    * type argument is boxed by wrapType because generics cannot take primitives.
    */
   private void printRuleParser(Rule rule, PrintStream out)
   {
      Type t = rule.getType();
      String typestring;
      
      // A parameterless rule is expected to carry a simple type, since getSimpleSelf is called on
      // it directly.
      if (rule.getNumParameters() == 0) {
         // Value rule
         typestring = ListRuleItem.wrapType(t.getSimpleSelf().getType());
         
         out.println(TAB + "protected final " + MINIPARSER + "<" + typestring + "> _yy_rule_" + rule.getName() + " = ");
         out.println(TAB2 + "new " + MINIPARSER + "<" + typestring + ">() {");
      } else {
         // Function rule
         FunctionType ft = t.getFunctionSelf();
         typestring = ListRuleItem.wrapType(ft.getReturnType().getType());
         
         // Parameters are stored as final fields under their formal names, so option code can
         // refer to them by those names.
         out.println(TAB + "protected class _yy_rule_" + rule.getName() + " implements " + MINIPARSER + "<" + typestring + "> {");
         for (int n = 0; n < ft.getNumParameters(); n++) {
            out.println(TAB2 + "private final " +  ft.getParameterType(n) + " " + rule.getFormalName(n) + ";");
         }
         out.print(TAB2 + "public _yy_rule_" + rule.getName() + "(");
         for (int n = 0; n < ft.getNumParameters(); n++) {
            if (n > 0)
               out.print(", ");            
            // Constructor parameters get a leading underscore so the assignments below can copy
            // them into the same-named fields.
            out.print(ft.getParameterType(n) + " _" + rule.getFormalName(n));
         }
         out.println(") {");
         for (int n = 0; n < ft.getNumParameters(); n++) {
            out.println(TAB3 + "this." + rule.getFormalName(n) + " = _" + rule.getFormalName(n) + ";");
         }
         out.println(TAB2 + "}");
      }
      
      // Now, for each option, create an "optionN" method:
      for (int optNum = 0; optNum < rule.getNumOptions(); optNum++) {
         // Options are printed as methods option1 to optionN, numbered from one, ahead of the get
         // method that calls them.
         printOption(rule, optNum, out);
      }
      
      out.println(TAB3 + "public Result<" + typestring + "> get() throws " + IOEXCEPTION + ", " + PARSEEXCEPTION + " {");
      // With one option, a failure is wrapped with the rule name and the option's own result, so
      // the underlying cause is kept.
      if (rule.getNumOptions() == 1) {
         // Only one option, so don't bother backtracking
         out.println(TAB4 + POSITION + " _yy_startPosition = _yy_getPosition();");
         out.println(TAB4 + RESULT + "<" + typestring + "> result = option1();");
         out.println(TAB4 + "if (!result.failed()) return result;");
         out.println(TAB4 + "else {");
         // The position is restored before failing, so the caller sees no input consumed by this
         // rule.
         out.println(TAB5 + "_yy_setPosition(_yy_startPosition);");
         out.println(TAB5 + "return _yy_fail(\"Error parsing rule " + rule.getName() + "\", result);");
         out.println(TAB4 + "}");
      } else {
         out.println(TAB4 + POSITION + " _yy_startPosition = _yy_getPosition();");
         out.println(TAB4 + RESULT + "<" + typestring + "> result = option1();");
         out.println(TAB4 + "if (!result.failed()) return result;");
         // Each later option starts from the same saved position; with three options the order is
         // option1, reset, option2, reset, option3, reset, fail.
         for (int optNum = 1; optNum < rule.getNumOptions(); optNum++) {
            out.println(TAB4 + "_yy_setPosition(_yy_startPosition);");
            out.println(TAB4 + "result = option" + (optNum+1) + "();");
            out.println(TAB4 + "if (!result.failed()) return result;");
         }
         out.println(TAB4 + "_yy_setPosition(_yy_startPosition);");
         // When every option fails, the message names the rule but carries no single underlying
         // result.
         out.println(TAB4 + "return _yy_fail(\"All options failed for rule " + rule.getName() + "\");");
      }
      out.println(TAB3 + "}");
      
      // The anonymous class ends a field initializer and so needs "};", while the nested class
      // needs only "}".
      if (rule.getNumParameters() == 0)
         out.println(TAB2 + "};");
      else
         out.println(TAB + "}");
   }
   
   /**
    * The unboxed typestring declares _yy_0, and wrappedType is used for the Result type argument.
    */
   private void printOption(Rule rule, int num, PrintStream out)
   {
      Type t = rule.getType();
      RHS option = rule.getOption(num);
      String typestring;
      
      if (t.isSimple())
         typestring = t.getSimpleSelf().getType();
      else {
         FunctionType ft = t.getFunctionSelf();
         typestring = ft.getReturnType().getType();
      }
      
      String wrappedType = ListRuleItem.wrapType(typestring);
      
      out.println(TAB3 + "private " + RESULT + "<" + wrappedType + "> option" + (num+1) + "() throws " + IOEXCEPTION + ", " + PARSEEXCEPTION + " {");
      // Declared in every option method so that subparse items can reassign it later in the same
      // method.
      out.println(TAB4 + POSITION + " _yy_startPosition = _yy_getPosition();");
      // A non-void _yy_0 is left unassigned, so the option's code items must assign $0 before the
      // final return or the generated source fails Java's definite-assignment check.
      if (typestring.equals("void"))
         // Special case for void, since it can't be used as a type
         out.println(TAB4 + wrappedType + " _yy_0 = null;");
      else
         out.println(TAB4 + typestring + " _yy_0;");
      
      // Only value items are numbered; predicates, code, alignment and EOF
      // items have no associated value and take no number.
      int valueTokenNum = 0;
      
      // Only value items advance the counter; for the items [value, predicate, value] the values
      // land in _yy_1 and _yy_2, and the predicate's $1 means the first of them.
      for (int n = 0; n < option.getNumRuleItems(); n++) {
         RuleItem item = option.getRuleItem(n);
         if (item.isValue()) {
            printValueItem(rule.getName(), item.getValueSelf(), valueTokenNum, out);
            valueTokenNum++;
         } else if (item.isPredicate()) {
            // A failed predicate returns without resetting the position; the enclosing get method
            // restores it.
            String arg = replaceDollars(item.getPredicateSelf().getPredicateString());
            out.println(TAB4 + "if (!(" + arg + "))");
            out.println(TAB5 + "return _yy_fail(\"Predicate failed while parsing rule " + rule.getName() + ": " + escapeString(arg) + "\");");
         } else if (item.isCode()) {
            // Code is printed as a single line and must already be a complete statement.
            String code = replaceDollars(item.getCodeSelf().getCodeString());
            out.println(TAB4 + code);
         } else if (item.isAlign()) {
            String boundary = replaceDollars(item.getAlignSelf().getBoundaryString());
            out.println(TAB4 + "if (!_yy_align(" + boundary + "))");
            out.println(TAB5 + "return _yy_fail(\"Cannot align to byte boundary in rule " + rule.getName() + "\");");
         } else if (item.isEOF()) {
            out.println(TAB4 + "if (!_yy_atEOF())");
            out.println(TAB5 + "return _yy_fail(\"Extra bytes found after EOF rule\");");
         } else {
            // Generation aborts here, leaving whatever was already printed in the stream.
            throw new RuntimeException("Unrecognized rule item: " + item);
         }
      }
      // Whatever the code items stored in _yy_0 becomes the option's successful result.
      out.println(TAB4 + "return _yy_success(_yy_0);");
      out.println(TAB3 + "}");
   }
   
   /**
    * Declares _yy_k, where k is the item's value number plus one, and then fills it according to
    * the item's kind. Nonterminals, primitives and lists all fall to the last branch, which builds
    * a MiniParser through parserConstructor and calls get on it.
    */
   private void printValueItem(String rulename, ValueRuleItem item, int valueTokenNum, PrintStream out)
   {
      SimpleType simple = item.getType();
      String typestring = ListRuleItem.wrapType(simple.getType());
      
      // void cannot type a variable, so the boxed java.lang.Void is declared instead.
      if (simple.getType().equals("void"))
         out.println(TAB4 + typestring + " _yy_" + (valueTokenNum+1) + ";");
      else
         out.println(TAB4 + simple.getType() + " _yy_" + (valueTokenNum+1) + ";");
            
      if (item.isSwitch()) {
         printSwitch(item.getSwitchSelf(), rulename, valueTokenNum+1, out);
      } else if (item.isExpression()) {
         ExpressionRuleItem exp = item.getExpressionSelf();
         // The braces scope the local names parser and result, so several value items in one
         // option do not clash.
         out.println(TAB4 + "{");
         out.println(TAB5 + "_yy_" + (valueTokenNum+1) + " = " + replaceDollars(exp.getExpressionString()) + " ;");
         out.println(TAB4 + "}");
      } else if (item.isSubparse()) {
         out.println(TAB4 + "{");
         // Unlike the plain branch below, a subparse records its own start and restores the
         // position itself before failing.
         out.println(TAB5 + "_yy_startPosition = _yy_getPosition();");
         out.println(TAB5 + MINIPARSER + "<" + typestring + "> parser = ");
         out.println(TAB5 + TAB + parserConstructor(item) + ";");
         out.println(TAB5 + RESULT + "<" + typestring + "> result = parser.get();");
         out.println(TAB5 + "if (result.failed()) {");
         out.println(TAB5 + TAB + "_yy_setPosition(_yy_startPosition);"); 
         out.println(TAB5 + TAB + "return _yy_fail(\"Subparse failed in rule " + rulename + "\", result);");
         out.println(TAB5 + "}");
         out.println(TAB5 + "_yy_" + (valueTokenNum+1) + " = result.result();");
         out.println(TAB4 + "}");
      } else {
         out.println(TAB4 + "{");
         out.println(TAB5 + MINIPARSER + "<" + typestring + "> parser = ");
         out.println(TAB5 + TAB + parserConstructor(item) + ";");
         out.println(TAB5 + RESULT + "<" + typestring + "> result = parser.get();");
         out.println(TAB5 + "if (result.failed())");
         out.println(TAB5 + TAB + "return _yy_fail(result);");
         out.println(TAB5 + "_yy_" + (valueTokenNum+1) + " = result.result();");
         out.println(TAB4 + "}");
      }
   }
   
   /**
    * Emits an if/else-if chain in case order, so the first case whose _yy_checkvalue test passes
    * wins. valueTokenNum is already one-based here because the caller passed k+1.
    */
   private void printSwitch(SwitchRuleItem item, String rulename, int valueTokenNum, PrintStream out)
   {
      String typestring = ListRuleItem.wrapType(item.getType().getType());
      String target = replaceDollars(item.getTargetString());
      for (int n = 0; n < item.getNumCases(); n++) {
         SwitchRuleItem.Case cs = item.getCase(n);
         String match = replaceDollars(cs.match);

         if (n == 0)
            out.println(TAB4 + "if (_yy_checkvalue(" + target + ", " + match + ")) {");
         else
            out.println(TAB4 + "else if (_yy_checkvalue(" + target + ", " + match + ")) {");
         
         // Expression cases assign directly without reading input; any other case parses through
         // its own MiniParser.
         if (cs.rule.isExpression()) {
            out.println(TAB5 + "_yy_" + valueTokenNum + " = " + replaceDollars(cs.rule.getExpressionSelf().getExpressionString()) + " ;");

         } else {
            out.println(TAB5 + MINIPARSER + "<" + typestring + "> parser = ");
            out.println(TAB5 + TAB + parserConstructor(cs.rule) + ";");
            out.println(TAB5 + RESULT + "<" + typestring + "> result = parser.get();");
            out.println(TAB5 + "if (result.failed())");
            out.println(TAB5 + TAB + "return _yy_fail(\"Switch option failed in rule " + rulename + ": [[" + escapeString(cs.match) + "]]\", result);");
            out.println(TAB5 + "_yy_" + valueTokenNum + " = result.result();");
         }
         out.println(TAB4 + "}");
      }
      if (item.getDefaultCase() != null) {
         out.println(TAB4 + "else {");
         if (item.getDefaultCase().isExpression()) {
            out.println(TAB5 + "_yy_" + valueTokenNum + " = " + replaceDollars(item.getDefaultCase().getExpressionSelf().getExpressionString()) + " ;");

         } else {
            out.println(TAB5 + MINIPARSER + "<" + typestring + "> parser = ");
            out.println(TAB5 + TAB + parserConstructor(item.getDefaultCase()) + ";");
            out.println(TAB5 + RESULT + "<" + typestring + "> result = parser.get();");
            out.println(TAB5 + "if (result.failed())");
            out.println(TAB5 + TAB + "return _yy_fail(\"Switch default option failed in rule " + rulename + "\", result);");
            out.println(TAB5 + "_yy_" + valueTokenNum + " = result.result();");
         }
         out.println(TAB4 + "}");
      } else {
         out.println(TAB4 + "else {");
         out.println(TAB5 + "return _yy_fail(\"No switch case matched target\");");
         out.println(TAB4 + "}");
      }
   }
   
   /**
    * Returns a Java expression that evaluates to a MiniParser for the item, recursing into the
    * inner items of lists and subparses.
    */
   private String parserConstructor(ValueRuleItem value)
   {
      if (value.isNonterminal()) {
         NonterminalRuleItem nonterminal = value.getNonterminalSelf();
         
         // With no actuals, the expression is the rule's field. With actuals it is a fresh
         // instance: rule foo with actuals $1 and 4 gives new _yy_rule_foo(_yy_1, 4).
         if (nonterminal.getNumActuals() == 0) {
            return "_yy_rule_" + nonterminal.getName();
         } else {
            // This is tricky.  We need to build a string which constructs an
            // instance of the nested class, using actuals.  This might be a
            // lot of actuals, so we use a StringBuilder instead of String
            StringBuilder result = new StringBuilder("new _yy_rule_" + nonterminal.getName() + "(");
            for (int argnum = 0; argnum < nonterminal.getNumActuals(); argnum++) {
               if (argnum > 0)
                  result.append(", ");
               result.append(replaceDollars(nonterminal.getActual(argnum)));
            }
            result.append(")");
            return result.toString();
         }
         
      } else if (value.isPrimitive()) {
         PrimitiveRuleItem primitive = value.getPrimitiveSelf();
         
         // The class name is _yy_ followed by the lower-cased enum constant name.
         String primclass = "_yy_" + primitive.getPrimitive().name().toLowerCase();
         StringBuilder result = new StringBuilder("new ").append(primclass).append("(");
         boolean hasPrinted = false;
         
         // length is printed before value, with a comma only between the two; with both present
         // the result is new _yy_p(len, val).
         if (primitive.hasArgument("length")) {
            String length = replaceDollars(primitive.getArgumentValue("length"));
            if (hasPrinted)
               result.append(", ").append(length);
            else
               result.append(length);
            hasPrinted = true;
         }
         if (primitive.hasArgument("value")) {
            String value_arg = replaceDollars(primitive.getArgumentValue("value"));
            if (hasPrinted)
               result.append(", ").append(value_arg);
            else
               result.append(value_arg);
            hasPrinted = true;
         }
         result.append(")");
         
         // A cast wraps the primitive parser in another class; the three string classes map to
         // short names, so a cast to java.lang.String gives new _yy_p_cast_string(new _yy_p(...)).
         if (primitive.hasArgument("cast")) {
            String casttype = primitive.getArgumentValue("cast");
            if (casttype.equals("java.lang.String"))
               casttype = "string";
            else if (casttype.equals("java.lang.StringBuilder"))
               casttype = "stringbuilder";
            else if (casttype.equals("java.lang.StringBuffer"))
               casttype = "stringbuffer";
            // Other cast names are only lower-cased, so a cast to int yields the suffix _cast_int.
            casttype = casttype.toLowerCase();
            result = new StringBuilder("new ").append(primclass).append("_cast_").append(casttype).append("(").append(result).append(")");
         }
         
         return result.toString();
      } else if (value.isList()) {
         ListRuleItem list = value.getListSelf();
         String wrappedType = ListRuleItem.wrapType(list.getInnerItem().getType().getType());
         // The inner item's parser is built recursively and handed to _yy_list along with the
         // rewritten length expression.
         return "new _yy_list<" + wrappedType + ">(" + replaceDollars(list.getLengthValue()) + ", " + parserConstructor(list.getInnerItem()) + ")";
      } else if (value.isSubparse()) {
         SubparseRuleItem item = value.getSubparseSelf();
         // An anonymous subclass binds every constructor of the type to the subparse's own parser
         String wrappedType = ListRuleItem.wrapType(item.getType().getType());
         // The inner parser expression is built inside the new instance, so its _yy_rule_
         // references resolve to that instance, which reads the subparse input rather than the
         // outer stream.
         return "new " + className + "(" + replaceDollars(item.getInputString()) + ") { " + MINIPARSER + "<" + wrappedType
               + "> _yy_subparser() { return " + parserConstructor(item.getRule()) + "; } }._yy_subparser()";
      } else {
         throw new RuntimeException("Unrecognized ruleitem: " + value);
      }
   }
   
   /**
    * parse returns the unboxed result type; result.result() is unboxed when returned.
    */
   private void printStart(Rule startRule, PrintStream out)
   {
      Type type = startRule.getType();
      String resulttype;
      if (type.isSimple())
         resulttype = type.getSimpleSelf().getType();
      else
         resulttype = type.getFunctionSelf().getReturnType().getType();
      
      String wrappedType = ListRuleItem.wrapType(resulttype);
      
      out.println(TAB + "public " + resulttype + " parse() throws " + IOEXCEPTION + ", " + PARSEEXCEPTION + " {");
      out.println(TAB2 + RESULT + "<" + wrappedType + "> result = _yy_rule_" + startRule.getName() + ".get();");
      out.println(TAB2 + "if (result.failed())");
      // A failed start rule surfaces as a ParsingException whose message comes from
      // _yy_getResultMessage.
      out.println(TAB2 + TAB + "throw new zendano.ParsingException(\"Error parsing stream: \" + _yy_getResultMessage(result));");
      out.println(TAB2 + "else");
      out.println(TAB2 + TAB + "return result.result();");
      out.println(TAB + "}");
   }
   
   /**
    * Replace all occurrences of '$n' in the string with '_yy_n', where 'n' is
    * a series of digits.
    */
   private String replaceDollars(String s)
   {
      // Rewrites each $ followed by one or more digits; for example, a$1+$12$x becomes
      // a_yy_1+_yy_12$x. A lone $ is left as it is, and leading zeros vanish, so $01 becomes
      // _yy_1.
      int n = 0;
      while (n < s.length()) {
         if (s.charAt(n) != '$') {
            n++;
            continue;
         } else {
            n++;
         }
         int start = n;
         int number = 0;
         while (n < s.length()) {
            char c = s.charAt(n);
            if ('0' <= c && c <= '9') {
               n++;
               // A very long digit run overflows int and wraps silently.
               number = number*10 + (c - '0');
            } else {
               break;
            }
         }
         if (n == start)
            continue; // Nope, no number here
         // The slice starts at start-1 so that the $ itself is dropped along with the digits.
         s = s.substring(0, start-1) + "_yy_" + number + s.substring(n);
         // Scanning resumes inside the inserted _yy_ text, which holds no $, so it is never
         // rewritten twice.
         n = start;
      }
      return s;
   }
}
