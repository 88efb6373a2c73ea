package com.elleren.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elleren.comms.StandInConnection;
import com.elleren.ecu.Controller;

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
}
