package com.elleren;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  @Test
  public void appResourcesLoadThroughR() {
    assertEquals(35, Build.VERSION.SDK_INT);
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("ElleRen", context.getString(R.string.app_name));
  }
}
