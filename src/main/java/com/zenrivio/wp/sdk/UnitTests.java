/*
 * Runs the SDK's self-tests in a fixed order and reports the outcome through the boolean returned
 * by execute. Each test builds SDK objects with test factories, feeds them fixed input and throws
 * an Exception at the first mismatch. execute catches that exception, prints it and returns false,
 * so the tests after it do not run. JSON parsing is checked through an observer whose shared text
 * buffer testJSONString clears before each case. Response handling goes through testResponseFor,
 * which writes raw buffers into a ResponseStream bound to a WPURLRatingResult. The remaining tests
 * drive configuration, reputation, policy, exception and WPSDK objects directly.
 */
package com.zenrivio.wp.sdk;

import java.io.ByteArrayInputStream;

public class UnitTests {
  
  /**
   * Returns true only when every test completes without throwing; the order matters because the
   * first failing test stops the run.
   */
  public static boolean execute () {
    try {
      testResponseParser();
      testResponseStream();
      testStateStack();
      testWPSDKException();
      testConfiguration();
      testReputation();
      testCategories();
      testPolicy();
      testSDK();
      testSDK1();
    }
    catch (Exception e) {
      // Exceptions thrown as RuntimeException, such as the ones testSDK throws, are also caught
      // here, so any test failure prints its message.
      System.out.println("Unexpected exception: " + e + "");
      return false;
    }
    
    return true;
  }
  
  static void testResponseParser () throws Exception {
    
    // A single observer is reused for every case; its trace uses "so"/"eo" for object start and
    // end, "sa"/"ea" for arrays, "key:" before a member and "v=" before a value, each entry
    // followed by "|".
    TestObserver o = new TestObserver();
    
    // Empty input must parse as complete (true) and leave the trace empty.
    testJSONString ("", "", o, o.getBuffer());
    testJSONString ("{\"abcd\" : 1   }", "so|abcd:v=1|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" : 1.9}", "so|abcd:v=1.9|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" : true   }", "so|abcd:v=true|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" :\t \n false }", "so|abcd:v=false|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" :\"str\" }", "so|abcd:v=str|eo|", o, o.getBuffer());
    // The escaped quote and, on the next line, the escaped backslash must reach the observer
    // already unescaped.
    testJSONString ("{\"abcd\" :\"st\\\"r\" }", "so|abcd:v=st\"r|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" :\"st\\\\r\" }", "so|abcd:v=st\\r|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" : null   }", "so|abcd:v=null|eo|", o, o.getBuffer());
    // The quoted "2" and the bare 2 on the next line give the same trace, so the trace does not
    // show value types.
    testJSONString ("{\"abcd\" :\"2\",\"1234\":true}", "so|abcd:v=2|1234:v=true|eo|", o, o.getBuffer());
    testJSONString ("{\"abcd\" :2,\"1234\":true}", "so|abcd:v=2|1234:v=true|eo|", o, o.getBuffer());    
    testJSONString ("{\"array\":[true,\"str\",1]}", "so|array:sa|v=true|v=str|v=1|ea|eo|", o, o.getBuffer());
    testJSONString ("{\"a\":{\"b\":[ {\"c\" : 1}, {\"d\":true} ], \"e\":\"str\"}}", "so|a:so|b:sa|so|c:v=1|eo|so|d:v=true|eo|ea|e:v=str|eo|eo|", o, o.getBuffer());
    testJSONString ("{}", "so|eo|", o, o.getBuffer());
    testJSONString ("{[]}", "so|sa|ea|eo|", o, o.getBuffer());
    testJSONString ("{}", "so|eo|", o, o.getBuffer());
    
    // From here on the expected text is the exact message of the ResponseParser.FormatException
    // the input must raise.
    testJSONString ("{\"a\":1.#}", "Unexpected symbol '#' while expecting a digit/literal value", o, o.getBuffer());
    testJSONString ("{[}", "Unexpected symbol '}' while expecting a key.", o, o.getBuffer());
    testJSONString ("{]}", "Unexpected symbol ']' while expecting an array.", o, o.getBuffer());
    testJSONString ("{\"a\":1.a}", "Can't convert literal value '1.a' to boolean, int or double", o, o.getBuffer());
    testJSONString ("{\"a\": $}", "Unexpected symbol '$' while expecting a new value", o, o.getBuffer());
    testJSONString ("{a: $}", "Found alphanumeric 'a' while expecting a key (string)", o, o.getBuffer());
    testJSONString ("{\"a\" 1 : 1}", "Unexpected symbol '1' while expecting ':'", o, o.getBuffer());
    testJSONString ("{\"a\" : 1 1}", "Unexpected symbol '1' while expecting end of value", o, o.getBuffer());

    ResponseParser p = new ResponseParser (o);
    // A buffer that stops inside an object must return false, meaning the parser waits for more
    // data, and the same parser keeps its state for the next call.
    if (p.parse("{ \"a\" ".getBytes(), "{ \"a\" ".length())) {
      throw new Exception ("Partial buffer parsing succeeded while in the middle of the stream");      
    }
    // The count passed is 100 while the array holds 7 bytes; the test only requires true, meaning
    // the document is now complete.
    if (! p.parse(" : 3 } ".getBytes(), 100)) {
      throw new Exception ("Partial buffer parsing failed at the end of the stream");
    }
    // reset returns the parser to its start state before it reads a stream.
    p.reset();

    // Read only stream
    p.parse(new ByteArrayInputStream("{\"key\":\"value\"}".getBytes()));
  }
  
  /**
   * The expected out is either a trace or a FormatException message; a successful parse whose
   * trace differs from out fails, so an expected error message can never match a successful parse.
   */
  static void testJSONString (final String in, final String out, ResponseParser.IObserver o, StringBuilder obuf) throws Exception {
    try {
      // Clears the shared buffer so the trace compared below holds only this case.
      obuf.delete(0, obuf.length());
      if (false == (new ResponseParser (o)).parse(in.getBytes(), in.length())) {
        throw new Exception ("JSON parser returned false: invalid state.");
      }
      
      if (! out.equals(obuf.toString())) {
        throw new Exception ("JSON parser error: expected results not matched: " + out + ", got " + obuf.toString());
      }
    }
    catch (Exception e) {
      // The exact class is compared, so a subclass of FormatException, and the two plain
      // Exceptions thrown above, are all rethrown.
      if (e.getClass() == ResponseParser.FormatException.class) {
        if (out == null || out.equals(e.getMessage())) {
          // all good, this was an expected exceptions
        }
        else {
          System.out.println("Expected exception with wrong message\nExpected: " + out + "\nCaught: " + e.getMessage());
          throw e;
        }
      }
      else {
        throw e;
      }
    }
  }

  static void testResponseStream () throws Exception {
    // The configuration uses client ID and key "test" with a ResponseStreamFactory; a
    // WPSDKException here is turned into a RuntimeException so the test stops at once.
    WPConfiguration cfg = null;
    
    try {
      ResponseStreamFactory f = new ResponseStreamFactory();
      cfg = new WPConfiguration("test", "test", f, false, false);
    }
    catch (WPSDKException exc) {
      throw new RuntimeException ("Unit test initialization error");
    }
    
    String urls[] = {"a", "b", "c"};
    WPURLRatingResult r = new WPURLRatingResult(cfg, urls);
    
    // One buffer answers the three URLs with entries keyed "0" to "2"; it ends before the closing
    // braces of response and the root object.
    String[] stream = { 
      "{"
        + "\"version\":1,"
        + "\"redirUrl\":\"[<1>][<2>][<3>]\","
        + "\"response\":{"
          + "\"1\":{\"mhr\":\"0\",\"score\":0,\"dst\":\"testurl\"},"
          + "\"2\":{\"mhr\":\"0\",\"score\":0},"
          + "\"0\":{\"mhr\":\"0\",\"score\":0}"
      };
    // A null expected message means no WPSDKException may be thrown.
    testResponseFor(r, null, stream);
    
    // Validate all ratings are ok
    for (int i = 0; i < r.length(); i ++) {
      WPURLRating rating = r.getRating(i);
      if (0 != rating.getScore()) {
        throw new Exception ("WPURLRating test failed (bad score)");
      }
      if (null == rating.getURL()) {
        throw new Exception ("WPURLRating test failed (null URL)");
      }
      if (null == rating.getCategories()) {
        throw new Exception ("WPURLRating test failed (null categories)");
      }
      // Only entry "1" carries dst, so each rating's destination must be null or exactly
      // "testurl".
      if (null != rating.getDLADestinationURL() && ! "testurl".equals (rating.getDLADestinationURL()))
      {
        throw new Exception ("WPURLRating test failed (incorrect DLA URL)");
      }
      if (0 != r.getURLScore(i)) {
        throw new Exception ("WPURLRating test failed (bad score (by index))");
      }
      
      // validates (getRdirUrlFor())
      WPCategories[] cats = new WPCategories[]{WPCategories.Alcohol};
      WPPolicy policy = new WPPolicy (cats);
      
      // With these ratings and an Alcohol-only policy the result must give no redirect URL.
      if (null != r.getRedirURLFor(rating, policy)) {
        throw new Exception ("WPURLRating test failed (WPURLRatingResult.getRdirUrlFor(rating) failed)");
      }
    }
    
    // Looks up each rating by its URL string as well as by index; the score must still be 0.
    for (int i = 0; i < urls.length; i ++) {
      if (null == r.getRating(urls[i])) {
        throw new Exception ("WPURLRatingResult test failed (cant get rating by URL)");
      }
      if (0 != r.getURLScore(urls[i])) {
        throw new Exception ("WPURLRating test failed (bad score (by URL))");
      }
    }
    
    if (null != r.getRating("abcd")) {
      throw new Exception ("WPURLRatingResult test failed (found rating for non existing URL)");
    }
    // An unknown URL must make getRating return null but getURLScore throw
    // IllegalArgumentException; any other exception leaves the flag false and fails the test.
    boolean sawException = false;
    try {
      r.getURLScore("abcd");
    }
    catch (IllegalArgumentException ia) {
      sawException = true;
    }
    catch (Exception e) {
      // do nothing
    }
    if (! sawException) {
      throw new Exception ("WPURLRatingResult test failed (found rating for non existing URL(2))");
    }
    
    // Invalid stream (bad version)
    String[] stream2 = {"{\"version\":2}"};
    // A version other than 1 must be rejected with this exact message.
    testResponseFor(r, "Invalid response format: Bad response version", stream2);

    // If version is a string, still bad version
    String[] stream5 = {"{\"version\":\"2\"}"};
    testResponseFor(r, "Invalid response format: Bad response version", stream5);

    // All three URLs are the same string, so each index must still get its own rating from the
    // keyed response entries.
    String urls2[] = {"http://www.zcrack.com","http://www.zcrack.com", "http://www.zcrack.com"};
    WPURLRatingResult r2 = new WPURLRatingResult (cfg, urls2);
    
    String[] stream6 = { 
            "{"
              + "\"version\":1,"
              + "\"redirUrl\":\"[<1>][<2>][<3>]\","
              + "\"response\":{"
                + "\"1\":{\"mhr\":\"00000000000000000000000000000001\",\"score\":0,\"dst\":\"testurl\"},"
                + "\"2\":{\"mhr\":\"00000000000000000000000000000001\",\"score\":0},"
                + "\"0\":{\"mhr\":\"00000000000000000000000000000001\",\"score\":0}"
            };
    testResponseFor(r2, null, stream6);
    
    // Validate all ratings are ok
    for (int i = 0; i < r2.length(); i ++) {
      WPURLRating rating = r2.getRating(i);
      if (0 != rating.getScore()) {
        throw new Exception ("WPURLRating test failed (bad score)");
      }
      if (null == rating.getURL()) {
        throw new Exception ("WPURLRating test failed (null URL)");
      }
      if (null != rating.getDLADestinationURL() && ! "testurl".equals (rating.getDLADestinationURL()))
      {
        throw new Exception ("WPURLRating test failed (incorrect DLA URL)");
      }
      if (0 != r2.getURLScore(i)) {
        throw new Exception ("WPURLRating test failed (bad score (by index))");
      }
      
      // validates (getRdirUrlFor())
      WPCategories[] cats = new WPCategories[]{WPCategories.Artcultureheritage};
      WPPolicy policy = new WPPolicy (cats);
      
      // For this policy a redirect string is expected and compared exactly; a null return would
      // throw NullPointerException, which execute also reports as failure.
      if (! r2.getRedirURLFor(rating, policy).equals("test000000000000000000000000000000000001http%3A%2F%2Fwww.zcrack.com")) {
        throw new Exception ("WPURLRating test failed (WPURLRatingResult.getRdirUrlFor(rating) failed)");
      }
    }
    
  }
  
  /**
   * Drives a ResponseStream the way the parser would: expMsg null means the buffers must be
   * accepted, otherwise the exact WPSDKException message must appear.
   */
  static void testResponseFor (final WPURLRatingResult r, final String expMsg, final String... buffers) throws Exception {
    try {
      ResponseStream rs = new ResponseStream(r);
      
      // These value and array callbacks arrive before any document has started; the test only
      // requires that they do not throw.
      rs.setValue(true);
      rs.setValue(1.2);
      rs.startArray();
      rs.endArray();
      
      for (int i = 0; i < buffers.length; i ++) {
        // Buffers are written in order and the length passed is the string length, which equals
        // the byte count for this ASCII input.
        rs.write(buffers[i].getBytes(), buffers[i].length());
      }
      if (expMsg != null) {
        // A plain Exception rather than WPSDKException, so the catch below does not swallow it.
        throw new Exception ("Expected exception was not thrown: " + expMsg);
      }
    }
    catch (WPSDKException w) {
      if (expMsg == null || ! expMsg.equals(w.getMessage())) {
        throw w;
      }
      // Expected exception
    }
  }
  
  
  static void testStateStack () throws Exception {
    
    // A negative initial size must be accepted without throwing.
    new StateStack (-10);
    StateStack s = new StateStack (5);

    // Pushes 30 bytes (0 to 29) into a stack created with size 5, so the test needs the stack to
    // hold more than its initial size.
    for (int i = 0; i < 30; i ++) {
      s.push((byte)i);
    }
    
    // poppush replaces the top: after it top is 31 and depth stays 30.
    s.poppush((byte) 31);
    
    if (31 != s.top()) {
      throw new Exception ("StateStack test failed (top())");
    }
    if (30 != s.depth()) {
      throw new Exception ("StateStack test failed (depth())");
    }
    // Thirty pops, one per push, must leave the stack empty.
    for (int i = 29; i >= 0; i--) {
      s.pop();
    }
    if (! s.isEmpty()) {
      throw new Exception ("StateStack test failed (isEmpty())");
    }
  }
  
  static void testConfiguration() throws Exception {
    boolean sawException = false;
    try {
      // Null ID, key and factory must be rejected with IllegalArgumentException; any other
      // exception propagates and fails the run.
      new WPConfiguration(null, null, (IHttpRequestFactory) null, false, false);
    }
    catch (IllegalArgumentException e) {
      sawException = true;
    }
    if (! sawException) {
      throw new Exception ("WPConfiguration test failed (expected invalid arg exception)");
    }
    WPConfiguration cfg = null; 
    
    try {
      ConfigurationFactory f = new ConfigurationFactory();
      cfg = new WPConfiguration("test", "test", f, false, false);
      // getURL must build a non-null URL from the three given bytes.
      if (null == cfg.getURL(true, new byte[] {'a', 'b', 'c'})) {
        throw new Exception ("WPConfiguration test failed (getURL() returned null)");
      }
    }
    catch (WPSDKException exc) {
      throw new Exception ("WPConfiguration test failed (in getURL())");
    }

    if (! "test".equals(cfg.getID())) {
      throw new Exception ("WPConfiguration test failed (bad client ID)");
    }
    if (! "test".equals(cfg.getKey())) {
      throw new Exception ("WPConfiguration test failed (bad key)");
    }
    if (null == cfg.getFactory()) {
      throw new Exception ("WPConfiguration test failed (factory is null)");
    }

    // Logging without a logger only has to not throw.
    cfg.log("test");
    
    TestLogger l = new TestLogger();
    LoggerFactory f = new LoggerFactory();
    // The seven-argument constructor takes a logger; log must pass the message through unchanged,
    // which TestLogger records in mMsg.
    cfg = new WPConfiguration("test", "test", f, false, false, false, l);
    
    cfg.log("test");
    if (! "test".equals(l.mMsg)) {
      throw new Exception ("WPConfiguration test failed (bad logger call)");
    }
  }

  static void testReputation() {
    
    // No much to test here, just sanity
    new WPReputation();
    
    // Boundary scores from -127 to 127; the results are ignored, so only an exception fails this
    // test.
    WPReputation.getRiskLevel(-127);
    WPReputation.getRiskLevel(2);
    WPReputation.getRiskLevel(18);
    WPReputation.getRiskLevel(35);
    WPReputation.getRiskLevel(60);
    WPReputation.getRiskLevel(127);
    
    WPReputation.isPhishing(127);
    WPReputation.isPhishing(-127);
    
    WPReputation.Risk.values();
    // Enum valueOf throws IllegalArgumentException for an unknown name, so these names must exist.
    WPReputation.Risk.valueOf("Minimal");
    
    WPReputation.ScoreRange.values();
    WPReputation.ScoreRange.valueOf("MinimalLow");
    
  }
  
  static void testCategories() {
    // just sanity
    WPCategories.values();
    WPCategories.valueOf("Alcohol");
  }
  
  static void testPolicy() throws Exception {
    // The all-zero category string gives the rating no categories, so the checks below first
    // depend on score only.
    WPURLRating r = new WPURLRating("test");
    r.setCategories("00000000000000000000000000000000");
    r.setDLADstURL("test1");
    r.setScore(127);
    
    // test getViolations()
    WPCategories[] cats = new WPCategories[] {WPCategories.Alcohol, WPCategories.Maliciousdownloads};
    // p0 has categories only, while p1 to p4 add risk levels Minimal, Unverified, Medium and High.
    WPPolicy p0 = new WPPolicy(cats);
    
    WPReputation.Risk risk = WPReputation.Risk.Minimal;
    WPCategories[] cats1 = new WPCategories[] {WPCategories.Alcohol, WPCategories.Maliciousdownloads};
    WPPolicy p1 = new WPPolicy(risk, cats1);

    risk = WPReputation.Risk.Unverified;
    cats1 = new WPCategories[] {WPCategories.Alcohol, WPCategories.Maliciousdownloads};
    WPPolicy p2 = new WPPolicy(risk, cats1);

    risk = WPReputation.Risk.Medium;
    cats1 = new WPCategories[] {WPCategories.Alcohol, WPCategories.Maliciousdownloads};
    WPPolicy p3 = new WPPolicy(risk, cats1);

    risk = WPReputation.Risk.High;
    cats1 = new WPCategories[] {WPCategories.Alcohol, WPCategories.Maliciousdownloads};
    WPPolicy p4 = new WPPolicy(risk, cats1);

    // test validate() w/ only risk
    r.setScore(WPReputation.ScoreRange.MinimalLow.value ());
    // validate returns true when the rating breaks a policy, as the getViolations checks below
    // show; p1 flags every score range, p2 flags Unverified and above, p3 Medium and above, p4
    // only High, and p0 none.
    if (p0.validate(r) || !p1.validate(r) || p2.validate(r) || p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.MinimalHigh.value ());
    if (p0.validate(r) || !p1.validate(r) || p2.validate(r) || p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    // A negated MinimalHigh score must be treated as Minimal by every policy.
    r.setScore(-WPReputation.ScoreRange.MinimalHigh.value ());
    if (p0.validate(r) || !p1.validate(r) || p2.validate(r) || p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.UnverifiedLow.value ());
    if (p0.validate(r) || !p1.validate(r) || !p2.validate(r) || p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.UnverifiedHigh.value ());
    if (p0.validate(r) || !p1.validate(r) || !p2.validate(r) || p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.MediumLow.value ());
    if (p0.validate(r) || !p1.validate(r) || !p2.validate(r) || !p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.MediumHigh.value ());
    if (p0.validate(r) || !p1.validate(r) || !p2.validate(r) || !p3.validate(r) || p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.HighLow.value ());
    if (p0.validate(r) || !p1.validate(r) || !p2.validate(r) || !p3.validate(r) ||  !p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }
    r.setScore(WPReputation.ScoreRange.HighHigh.value ());
    if (p0.validate(r) || !p1.validate(r) || !p2.validate(r) || !p3.validate(r) || !p4.validate(r)) {
      throw new Exception ("WPPolicy validate test failed #1");
    }

    // Test validate() w/cats
    /* MINIMAL + Malware */
    r.setScore(WPReputation.ScoreRange.MinimalHigh.value ());
    // With no categories and a Minimal score, the categories-only policy reports no violations.
    if (0 != p0.getViolations(r).length) {
      throw new Exception ("WPPolicy getViolations test failed #1");
    }

    r.setScore(WPReputation.ScoreRange.MinimalLow.value ());
    WPCategories[] violations = p1.getViolations(r);
    // Risk violations are reported as the matching Risk category, exactly one per policy here.
    if (violations.length != 1 || violations[0] != WPCategories.RiskMinimalOrHigher) {
      throw new Exception ("WPPolicy getViolations test failed #2");
    }
    
    /* UNVERIFIED + Malware */
    r.setScore(WPReputation.ScoreRange.UnverifiedLow.value ());
    violations = p2.getViolations(r);
    if (violations.length != 1 || violations[0] != WPCategories.RiskUnknownOrHigher) {
      throw new Exception ("WPPolicy getViolations test failed #3");
    }

    /* MEDIUM + Malware */
    r.setScore(WPReputation.ScoreRange.MediumLow.value ());
    violations = p3.getViolations(r);
    if (violations.length != 1 || violations[0] != WPCategories.RiskMediumOrHigher) {
      throw new Exception ("WPPolicy getViolations test failed #4");
    }

    /* HIGH + Malware */
    r.setScore(WPReputation.ScoreRange.HighLow.value ());
    violations = p4.getViolations(r);
    if (violations.length != 1 || violations[0] != WPCategories.RiskHigh) {
      throw new Exception ("WPPolicy getViolations test failed #5");
    }

    /* Malware + Alcohol vs Risk Minimal + Malware*/
    r.setCategories("00000080000000020000000000000000");
    // With this category string p0 must report a violation.
    if (false == p0.validate(r)) {
      throw new Exception ("WPPolicy validate (with cats) test failed (1)");
    }

    /* Phishing */
    r.setCategories("00000000000000040000000000000000");
    cats = new WPCategories[] {WPCategories.Phishing, WPCategories.Maliciousdownloads};
    WPPolicy p5 = new WPPolicy(cats);
    if (false == p5.validate(r)) {
      throw new Exception ("WPPolicy validate (with cats) test failed (2)");
    }

    /* Everything */
    r.setScore(-10);
    r.setCategories("");
    // A score of -10 and an empty category string must still break p5.
    if (false == p5.validate(r)) {
      throw new Exception ("WPPolicy validate (with cats) test failed (3)");
    }

    /* Everything - but no risk */
    violations = p5.getViolations(r);
    // Only Phishing is expected, not Maliciousdownloads.
    if (violations.length != 1 || violations[0] != WPCategories.Phishing) {
      throw new Exception ("WPPolicy getViolations (with phishing, no cats) test failed (1)");
    }

    /* Everything - with risk */
    r.setCategories("00000080000000020000000000000000");
    cats = new WPCategories[] {WPCategories.Phishing, WPCategories.Maliciousdownloads};
    WPPolicy p6 = new WPPolicy(cats);

    violations = p6.getViolations(r);
    // Both the count and the order are checked: Phishing first, then Maliciousdownloads.
    if (violations.length != 2 || violations[0] != WPCategories.Phishing || violations[1] != WPCategories.Maliciousdownloads) {
      throw new Exception ("WPPolicy getViolations (with phishing, no cats) test failed (2)");
    }

    if (! WPPolicy.hasCategory(WPCategories.Maliciousdownloads, r)) {
      throw new Exception ("WPPolicy hasCategory test failed (1)");
    }
    if (! WPPolicy.hasCategory (WPCategories.Phishing, r)) {
      throw new Exception ("WPPolicy hasCategory test failed (2)");
    }
    
    //getIntersection
    if (! "000400000080000000000000000000000002".equals(p3.getIntersectionAsString ((byte) 127, "00000080000000020000000000000002"))) {
      throw new Exception ("WPPolicy getIntersection test failed (1)");
    }
    if (! "000800000080000000000000000000000002".equals(p3.getIntersectionAsString ((byte) 40, "00000080000000020000000000000002"))) {
      throw new Exception ("WPPolicy getIntersection test failed (2)");
    }
    if (! "000000000080000000000000000000000002" .equals(p3.getIntersectionAsString ((byte) 20, "00000080000000020000000000000002"))) {
      throw new Exception ("WPPolicy getIntersection test failed (3)");
    }
    if (! "000200000080000000000000000000000002".equals(p3.getIntersectionAsString ((byte) -10, "00000080000000020000000000000002"))) {
      throw new Exception ("WPPolicy getIntersection test failed (4)");
    }
    // A null category string must give a null result.
    if (null != p3.getIntersectionAsString ((byte) 10, (String) null)) {
      throw new Exception ("WPPolicy getIntersection test failed (5)");
    }
    risk = WPReputation.Risk.Medium;
    // Maliciousdownloads appears three times, yet the result must equal p3's for score 127, so
    // duplicates do not change the result.
    cats1 = new WPCategories[] {WPCategories.Alcohol, WPCategories.Maliciousdownloads, WPCategories.Maliciousdownloads, WPCategories.Maliciousdownloads};
    WPPolicy p7 = new WPPolicy (risk, cats1);
    if (! "000400000080000000000000000000000002".equals(p7.getIntersectionAsString ((byte) 127, "00000080000000020000000000000002"))) {
      throw new Exception ("WPPolicy getIntersection test failed (1)");
    }

    // Invalid constructors
    int i = 0;
    try {
      new WPPolicy(new WPCategories[0]);
    }
    catch (IllegalArgumentException e) {
      i++; // ok
    }
    try {
      new WPPolicy((WPCategories[]) null);
    }
    catch (IllegalArgumentException e) {
      i++; // ok
    }
    try {
      // An array holding only risk categories must be rejected like an empty one.
      new WPPolicy(new WPCategories[] {WPCategories.RiskMediumOrHigher, WPCategories.RiskUnknownOrHigher});
    }
    catch (IllegalArgumentException e) {
      i++; // ok
    }
    if (i != 3) {
      throw new Exception ("WPPolicy exception tests failed");      
    }
  }
  
  //WPSDK 
  static void testSDK() throws Exception {
    boolean sawException = false;

    try {
      // A null configuration must be rejected with IllegalArgumentException.
      new WPSDK(null);
    }
    catch (IllegalArgumentException e) {
      sawException = true;
    }
    if (!sawException)
      throw new Exception("Expected exception was not caught (WPSDK())");

    // fixed response request
    FixedResponseRequestFactory factory = new FixedResponseRequestFactory();
    WPConfiguration cfg = new WPConfiguration("test", "test", factory, true, false, false);
    WPSDK sdk = new WPSDK(cfg);
    // Two plain strings must be rated without error through the fixed-response factory.
    sdk.rateURLs(false, "a1", "a2");
    // empty URL list
    sawException = false;
    try {
      // Calling with no URLs must raise WPSDKException.
      sdk.rateURLs(true);
    }
    catch (WPSDKException exc) {
      sawException = true;
    }
    if (!sawException)
      throw new RuntimeException("testSDK: Expected exception for zero len array");

    int count = 0;
    try {
      // A null array, an empty string and "about:blank" must each raise WPSDKException; three
      // catches are needed.
      sdk.rateURLs(false, (String[])null);
    }
    catch (WPSDKException exc) {
      count++; //expect
    }
    try {
      sdk.rateURLs(false, "");
    }
    catch (WPSDKException exc) {
      count++; //expect
    }
    try {
      sdk.rateURLs(false, "about:blank");
    }
    catch (WPSDKException exc) {
      count++; //expect
    }
    
    if (3 != count)
      throw new RuntimeException("testSDK: Expected to catch 3 exceptions for Invalid Url.");
  }
  
  //WPSDK 
  static void testSDK1() throws Exception {
    boolean sawException = false;

    try {
      new WPSDK(null);
    }
    catch (IllegalArgumentException e) {
      sawException = true;
    }
    if (!sawException)
      throw new Exception("testSDK1: Expected exception was not caught (WPSDK())");

    // checksum verifying request
    ChecksumRequestFactory factory = new ChecksumRequestFactory();
    // ID and key are both "test", the same fixed key ChecksumRequest uses to build its expected
    // checksum URL and to decode the bytes it is sent, so a request of that class accepts only
    // data prepared with this key.
    WPConfiguration cfg = new WPConfiguration("test", "test", factory, false, true, true);
    WPSDK sdk = new WPSDK(cfg);
    // Any failure that ChecksumRequest raises as a RuntimeException on a wrong method, URL or
    // payload propagates from this call to execute.
    sdk.rateURLs(false, "a1", "a2");
  }
  
  // WPSDKException
  static void testWPSDKException() throws Exception {
    // test message() implementation
    try {
      // The message given to the constructor must come back from getMessage unchanged.
      throw new WPSDKException("test string");
    }
    catch (WPSDKException e) {
      if (!"test string".equals(e.getMessage()))
        throw new Exception ("Invalid message string in WPSDKException");
    }

    // test external() error
    WPSDKException w;
    try {
      IllegalArgumentException ex = new IllegalArgumentException("test");
      // Wrapping an exception must keep it reachable through getExternal with its class and
      // message.
      throw new WPSDKException(ex);
    }
    catch (WPSDKException e) {
      w = e;
    }

    if (!w.getExternal().getClass().equals(IllegalArgumentException.class) || !"test".equals(w.getExternal().getMessage())) {
      throw new Exception("Invalid external exception in WPSDKException");
    }
  }
}
