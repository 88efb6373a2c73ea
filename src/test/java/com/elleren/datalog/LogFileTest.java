package com.elleren.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elleren.comms.StandInConnection;
import com.elleren.definition.DefinitionLoadTest;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.ObservableChannel;
import com.elleren.ecu.provider.ConstantRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A log written by DataLogger from realtime frames, read back as the log viewer reads it. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

  @Test
  public void loggedFramesReadBackWithTheSameValues() throws Exception {
    Controller ecu = StandInConnection.demoProject().getECUDefinitionProvider().getMainEcu();

    DataLogger logger = new DataLogger();
    logger.startLog();
    ecu.addRtmListener(logger);
    int[] rpms = {900, 2500, 4100};
    for (int i = 0; i < rpms.length; i++) {
      CountDownLatch processed = new CountDownLatch(1);
      Controller.RtmListener done = processed::countDown;
      ecu.addRtmListener(done);
      // seconds, rpm (U16), map kPa, clt, tps, afr, battery, running
      byte[] frame = {0, (byte) i, (byte) (rpms[i] >> 8), (byte) rpms[i], (byte) (40 + i), 80, 20, (byte) 147, (byte) 138, 1, 0, 0};
      // As the poller does, the frame is sent again until a pass takes it: one that arrives while
      // the realtime thread is between passes waits for the next.
      for (int tries = 0; tries < 50 && processed.getCount() > 0; tries++) {
        ecu.setRtmBytes(frame);
        processed.await(100, TimeUnit.MILLISECONDS);
      }
      assertEquals(0, processed.getCount());
      ecu.removeRtmListener(done);
    }
    ecu.removeRtmListener(logger);
    String fileName = logger.getFileName();
    logger.closeAll();

    DataLogger reader = new DataLogger();
    assertTrue(reader.open(fileName));
    int rpm = reader.indexOfChannel("RPM");
    int map = reader.indexOfChannel("MAP");
    int afr = reader.indexOfChannel("AFR");
    double[][] values = new double[reader.getNames().length][rpms.length];
    reader.setRowIndex(0);
    assertEquals(rpms.length, reader.readRecords(new int[] {rpm, map, afr}, values, rpms.length));
    for (int i = 0; i < rpms.length; i++) {
      assertEquals(rpms[i], values[rpm][i], 1e-3);
      assertEquals(40 + i, values[map][i], 1e-3);
      assertEquals(14.7, values[afr][i], 1e-3);
    }
  }

  /** A format longer than the 8-byte short name, and units in capitals, still read back right. */
  @Test
  public void longFormatAndCapitalUnitsReadBack() throws Exception {
    ObservableChannel pushed = ConstantRegistry.INSTANCE.getOrCreateConstant("pushedIn");
    pushed.setValue(5);
    pushed.setValue(3);
    Controller ecu = DefinitionLoadTest.load(String.join("\n",
        "[MegaTune]", " signature = \"TestECU 1.0\"",
        "[Constants]", " nPages = 1", " pageSize = 8",
        "[OutputChannels]", " ochBlockSize = 4",
        " rpm = scalar, U16, 0, \"rpm\", 1.000, 0.0", " afr = scalar, U08, 2, \"AFR\", 0.1, 0.0",
        "[Datalog]", " entry = afr, \"AFR\", FLOAT, \"%5.1f AFR\"", " entry = rpm, \"RPM\", int, \"%d\"",
        " entry = pushedIn, \"Pushed\", float, \"%.1f\"", ""));
    DataLogger logger = new DataLogger();
    logger.startLog();
    ecu.addRtmListener(logger);
    CountDownLatch processed = new CountDownLatch(1);
    ecu.addRtmListener(processed::countDown);
    for (int tries = 0; tries < 50 && processed.getCount() > 0; tries++) {
      ecu.setRtmBytes(new byte[] {0x0D, (byte) 0xAC, (byte) 147, 0});
      processed.await(100, TimeUnit.MILLISECONDS);
    }
    ecu.removeRtmListener(logger);
    String fileName = logger.getFileName();
    logger.closeAll();

    DataLogger reader = new DataLogger();
    assertTrue(reader.open(fileName));
    int afr = reader.indexOfChannel("AFR");
    int rpm = reader.indexOfChannel("RPM");
    double[][] values = new double[2][1];
    assertEquals(1, reader.readRecords(new int[] {afr, rpm}, values, 1));
    assertEquals(14.7, values[afr][0], 1e-3);
    assertEquals(3500, values[rpm][0], 1e-3);
    assertEquals(14.7, reader.getMax(afr), 1e-3);
    // A value pushed in from outside the ECU keeps its smallest value, though all were positive.
    assertEquals(3, reader.getMin(reader.indexOfChannel("Pushed")), 1e-3);
  }
}
