/*
 * Loads an ECU definition from ini text by writing it to the shared ini directory, then creating
 * and loading a project for it and waiting until that project is valid. Other test classes reuse
 * load for their own definitions. The tests here then check what the parser built from the text:
 * pages, scaled constants, bit fields, tables, gauges, dialogs, preprocessor branches,
 * expressions, reported errors and command strings. Each load makes a new project named from a
 * static counter, so definitions loaded one after another in a run never share a file.
 */
package com.elleren.definition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.dashboard2.Gauge;
import com.elleren.dialog3.DialogTab;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.definition.TableDefinition;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.file_io.FileManager;
import com.elleren.project.persisted.Project;
import com.elleren.session.ProjectManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads an ECU definition the way the program does: a project's firmware.ini through Project and DefinitionParser. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionLoadTest {
  /** A definition whose line 7 names no table. */
  public static final String MALFORMED = String.join("\n",
      "[MegaTune]", " signature = \"M\"",
      "[Constants]", " nPages = 1", " pageSize = 8",
      "[TableEditor]", " xBins = rpmBins, rpm", "");
  /**
   * Counts loads across the whole run, since load is static and public; each call takes the next
   * value, so the names run test1, test2 and so on.
   */
  private static int count;

  public static Controller load(String ini) throws Exception {
    return load(ini, "TestECU 1.0");
  }

  /** The same, for a project made for an ECU with the given signature ("MS1 ..." makes an MS1 project). */
  public static Controller load(String ini, String signature) throws Exception {
    // File access waits for the permissions the splash screen asks for
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.PERMISSIONS);
    // File access is unlocked only after the permissions are granted, as the running program does
    // it.
    FileManager.INSTANCE.unlockFileAccess();
    ProjectManager projects = ElleRenApplication.getProjectManager();
    while (projects.getCurrentProject() == null) {
      Thread.sleep(20); // the start-up project comes first
    }
    // One fresh name is used for both the ini file and the project, so a definition written by an
    // earlier load is never the one loaded again.
    String name = "test" + (++count);
    // The ini goes under ElleRen/ini in public external storage, and createProject below is given
    // it as ini/<name>.ini.
    File iniDir = new File(Environment.getExternalStoragePublicDirectory(""), "ElleRen/ini");
    // mkdirs returns false when the directory already exists, so the check accepts either an
    // existing directory or a newly made one.
    assertTrue(iniDir.isDirectory() || iniDir.mkdirs());
    try (OutputStream out = new FileOutputStream(new File(iniDir, name + ".ini"))) {
      // ISO-8859-1 writes each char below 256 as one byte, the same charset resource reads with,
      // so a definition's bytes pass through unchanged.
      out.write(ini.getBytes(StandardCharsets.ISO_8859_1));
    }
    // The project is made current by loading it, and the name check after that shows the switch
    // took place.
    projects.createProject("ini/" + name + ".ini", name, signature);
    projects.loadProject(name);
    Project project = projects.getCurrentProject();
    assertEquals(name, project.getName());
    // Loading goes on in the background; this waits up to 20 seconds, and the VALID check then
    // fails the test whether loading timed out or ended in another state.
    long end = System.currentTimeMillis() + 20000;
    while (project.isInitialisingOrLoading() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(Project.State.VALID, project.getState());
    // Callers get the project's main controller, whose pages, variables and realtime listeners the
    // tests then drive directly.
    return project.getECUDefinitionProvider().getMainEcu();
  }

  /**
   * Reads a classpath resource such as /ini/test.ini as text, one char per byte, so load can write
   * it back byte for byte.
   */
  static String resource(String name) throws Exception {
    try (InputStream in = DefinitionLoadTest.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /**
   * Checks the structure parsed from test.ini, then feeds one realtime frame and reads both
   * decoded and computed channels.
   */
  @Test
  public void definitionLoadsIntoController() throws Exception {
    Controller ecu = load(resource("/ini/test.ini"));
    assertEquals("Q", ecu.getQuery());
    assertEquals("TestECU 1.0", ecu.getVersion());
    assertEquals(2, ecu.getPageCount());
    assertEquals(64, ecu.getPages()[0].getSize());
    assertEquals(32, ecu.getPages()[1].getSize());

    RangedChannel reqFuel = (RangedChannel) ecu.findVariable("reqFuel");
    assertEquals(0.1f, reqFuel.getScale(), 1e-6);
    assertEquals(25.5f, reqFuel.getMaximum(), 1e-6);
    BitFieldValue cylinders = (BitFieldValue) ecu.findVariable("nCylinders");
    assertEquals("8", cylinders.getLabelFor(7));
    MapValue ve = (MapValue) ecu.findVariable("veTable");
    assertEquals(4, ve.getWidth());
    assertEquals(4, ve.getHeight());
    assertEquals(1, ecu.findVariable("warmupTemp").getPage());

    TableDefinition table = ecu.findTableByName("veTable1Tbl");
    assertEquals("VE Table", table.getId());
    assertEquals(ve, table.getZBins());
    assertEquals(ecu.findVariable("rpmBins"), table.getXBins());

    // The high warning is held as an expression and evaluated here, coming to 6500.
    assertEquals(2, ecu.getCache().getGauges().size());
    Gauge rpmGauge = ecu.getCache().getGauges().get(0);
    assertEquals("rpm", rpmGauge.getName());
    assertEquals("Engine Speed", rpmGauge.getText());
    assertEquals(6500f, rpmGauge.getHighWarning().evaluate(), 1e-6);

    DialogTab settings = ecu.getDialogRegistry().getTabs().get(0);
    assertEquals(2, settings.getMemberCount());
    assertEquals("engineConstants", settings.getMembers().get(0).getName());

    // A realtime frame: seconds, rpm 3500, map 95 kPa, running
    CountDownLatch processed = new CountDownLatch(1);
    // The listener is added before the frame is set, so the pass that decodes it cannot be missed;
    // the latch counts down once that pass has run.
    ecu.addRtmListener(processed::countDown);
    ecu.setRtmBytes(new byte[] {0, 1, 0x0D, (byte) 0xAC, 95, 1, 0, 0});
    assertTrue(processed.await(5, TimeUnit.SECONDS));
    // Bytes 2 and 3 are rpm, high byte first: 0x0D * 256 + 0xAC = 3328 + 172 = 3500; the two
    // computed channels come to 35 and 105 from rpm 3500 and map 95.
    assertEquals(3500f, ecu.findDataElement("rpm").getValue(), 1e-3);
    assertEquals(35f, ecu.findDataElement("rpmHundreds").getValue(), 1e-3);
    assertEquals(105f, ecu.findDataElement("mapPlusTen").getValue(), 1e-3);
    // The error list serves as the assertion message, so a failure shows what the parser reported.
    assertTrue(ecu.getIniErrors().toString(), ecu.getIniErrors().isEmpty());
  }

  /**
   * Covers #set and #unset, #if/#elif/#else chains and macro expansion, in test.ini and in a
   * definition given inline.
   */
  @Test
  public void preprocessorChoosesBranchesAndExpandsMacros() throws Exception {
    Controller ecu = load(resource("/ini/test.ini"));
    // #unset FAST_IDLE: the #else branch's 20 rpm scale
    assertEquals(20f, ((RangedChannel) ecu.findVariable("idleRpm")).getScale(), 1e-6);
    // #define INJ_LABELS expanded as $INJ_LABELS
    assertEquals("Port", ((BitFieldValue) ecu.findVariable("injType")).getLabelFor(0));

    // FAST is set, so a is the only variable of that chain kept; SLOW is never set, so the #set
    // NESTED inside its #if is skipped and d is dropped with it.
    Controller flagged = load(String.join("\n",
        "#set FAST",
        "[MegaTune]", " signature = \"F\"",
        "[Constants]", " nPages = 1", " pageSize = 8", " page = 1",
        "#if FAST", "  a = scalar, U08, 0, \"\", 1.0, 0.0, 0, 255, 0",
        "#elif SLOW", "  b = scalar, U08, 0, \"\", 1.0, 0.0, 0, 255, 0",
        "#else", "  c = scalar, U08, 0, \"\", 1.0, 0.0, 0, 255, 0",
        "#endif",
        "#if SLOW", "#set NESTED", "#endif",
        "#if NESTED", "  d = scalar, U08, 1, \"\", 1.0, 0.0, 0, 255, 0", "#endif", ""));
    assertNotNull(flagged.findVariable("a"));
    assertNull(flagged.findVariable("b"));
    assertNull(flagged.findVariable("c"));
    assertNull(flagged.findVariable("d"));
  }

  /**
   * Each expression is compiled against the loaded controller and evaluated; the cases cover
   * precedence, parentheses, the ternary, logic, hex with bitwise and (14 & 7 = 6), unary minus
   * and a function.
   */
  @Test
  public void expressionOperatorsAndFunctions() throws Exception {
    Controller ecu = load(resource("/ini/test.ini"));
    ExpressionBuilder builder = new ExpressionBuilder();
    assertEquals(14f, builder.compile("2 + 3 * 4", ecu, null).evaluateFloat(), 1e-6);
    assertEquals(20f, builder.compile("(2 + 3) * 4", ecu, null).evaluateFloat(), 1e-6);
    assertEquals(7f, builder.compile("1 > 2 ? 3 : 7", ecu, null).evaluateFloat(), 1e-6);
    assertEquals(1f, builder.compile("(3 >= 3) && !(2 == 3)", ecu, null).evaluateFloat(), 1e-6);
    assertEquals(6f, builder.compile("0x0E & 7", ecu, null).evaluateFloat(), 1e-6);
    assertEquals(-4f, builder.compile("-4", ecu, null).evaluateFloat(), 1e-6);
    assertEquals(3f, builder.compile("sqrt(9)", ecu, null).evaluateFloat(), 1e-6);
    ((RangedChannel) ecu.findVariable("reqFuel")).setValue(0, 6f); // byte 6: no channel there
    // reqFuel now holds 6, taken as a byte offset into the realtime data; no channel is defined
    // there, so the result is 0.
    assertEquals(0f, builder.compile("getChannelValueByOffset(reqFuel)", ecu, null).evaluateFloat(), 1e-6);
    // A table file's number with the B suffix is binary.
    try (OutputStream out = ElleRenApplication.getCurrentProject().getIncFileWriter("bits.inc")) {
      // The file goes through the project's inc writer, where table() finds it by name; 00000101B
      // is binary 5, so entry 0 reads 5.
      out.write("\tDB\t00000101B\n".getBytes(StandardCharsets.ISO_8859_1));
    }
    assertEquals(5f, builder.compile("table(0, \"bits.inc\")", ecu, null).evaluateFloat(), 1e-6);
  }

  @Test
  public void bitFieldsAndScaledValuesReadThePages() throws Exception {
    Controller ecu = load(resource("/ini/test.ini"));
    byte[] page1 = ecu.getRtmPages()[0];
    // Clearing the high byte makes the U16 exactly 0x009B = 155, which the 0.1 scale turns into
    // 15.5.
    page1[0] = 0x00;
    page1[1] = (byte) 0x9B; // U16 155 * 0.1
    page1[3] = 0x1F; // injType bits 4:5 -> 1, low nibble ignored
    assertEquals(15.5f, ecu.findVariable("reqFuel").getValue(), 1e-4);
    BitFieldValue injection = (BitFieldValue) ecu.findVariable("injType");
    // (0x1F >> 4) & 3 = 1, so the value is 1 and label 1 is Throttle body.
    assertEquals(1f, injection.getValue(), 1e-6);
    assertEquals("Throttle body", injection.getLabelFor((int) injection.getValue()));

    RangedChannel warmup = (RangedChannel) ecu.findVariable("warmupTemp");
    warmup.setValue(0, 80.0f); // S16: (raw + translate) * scale, translate -40, scale 0.1
    byte[] page2 = ecu.getRtmPages()[1];
    // Storing runs the formula backwards: 80 / 0.1 = 800, less the -40 translate gives 840,
    // written high byte first into page 2's first two bytes.
    assertEquals(840, (short) (((page2[0] & 0xFF) << 8) | (page2[1] & 0xFF)));
    assertEquals(80.0f, warmup.getValue(), 1e-3);
  }

  @Test
  public void malformedLineIsReportedAsIniError() throws Exception {
    Controller ecu = load(MALFORMED);
    // The bad xBins entry is the only error reported, and loading still ended VALID, since load
    // asserts that state.
    assertEquals(1, ecu.getIniErrors().size());
    IniError error = ecu.getIniErrors().get(0);
    assertTrue(error.toString().startsWith(IniError.Severity.ERROR + " "));
    assertEquals("xBins", error.getKey());
    // Positions in a definition count from one: [MegaTune] is the first, so the xBins entry is the
    // seventh.
    assertEquals(7, error.getLineNumber());

    // A line the parser can't take stops the file there, and says so.
    ecu = load(String.join("\n", "[MegaTune]", " signature = \"M\"",
        "[Constants]", " nPages = 1", " pageSize = 8", " burnCommand = \"b\\xZZ\"", ""));
    // A \x followed by non-hex characters cannot be read as an escape; the error carries FATAL
    // severity and the burnCommand entry's position, the sixth.
    error = ecu.getIniErrors().get(0);
    assertTrue(error.toString().startsWith(IniError.Severity.FATAL + " "));
    assertEquals(6, error.getLineNumber());
  }

  /** One burn command for every page gets the CAN id put in, as per-page commands do. */
  @Test
  public void oneCommandForAllPagesTakesTheCanId() throws Exception {
    // pageSize gives one size per page; with a single burnCommand, page index 1 gets its own
    // command, in which $tsCanId became a zero byte and %2i stayed as written.
    Controller ecu = load(String.join("\n", "[MegaTune]", " signature = \"C\"",
        "[Constants]", " nPages = 2", " pageSize = 8, 8", " burnCommand = \"b\\$tsCanId%2i\"", ""));
    assertEquals("b\0%2i", ecu.getPages()[1].getBurnCommand().getCommand());
  }

  /** A command's page number slot takes the page it is built for; an escaped backslash is one byte. */
  @Test
  public void commandTakesItsPageNumberAndEscapedBackslash() throws Exception {
    Controller ecu = load(String.join("\n", "[MegaTune]", " signature = \"P\"",
        "[Constants]", " nPages = 2", " pageSize = 8, 8", " burnCommand = \"\\\\%p\"", ""));
    Page second = ecu.getPages()[1];
    // The Java literal holds two backslashes and %p, which the parser reads as one backslash byte;
    // %p then takes the page's index, 1 for the second page.
    assertArrayEquals(new byte[] {'\\', 1}, second.getBurnCommand().buildPayload(null, 0, second, 0, ecu));
  }
}
