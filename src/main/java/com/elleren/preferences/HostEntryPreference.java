package com.elleren.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.elleren.ElleRenApplication;

/**
 * Subclass of dialog box with filtered entry of the form"NNN.NNN.NNN.NNN.
 */
@SuppressLint("DefaultLocale")
public class HostEntryPreference extends EditTextPreference {
    public static final int NONE = 0;

    public HostEntryPreference(Context context) {
        super(context);

        setupInputHandling();
    }

    private void setupInputHandling() {
        this.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        this.getEditText().setFilters(new InputFilter[]{IpAddressFilter.INSTANCE});
        this.getEditText().addTextChangedListener(new TextWatcher() {
            // True when the last change removed text, so the watcher does not put back a dot the
            // user has just deleted.
            boolean deleting = false;

            public void afterTextChanged(Editable ed) {
                if (!deleting) {
                    // Auto-dots after a group of three digits, a lone "0", or two digits starting
                    // with 3 to 9 or from 26 to 29. A dot would break the format after a fifth group, so the filter
                    // rejects it.
                    String[] s = ed.toString().split("\\.");
                    // split drops trailing empty strings, so for "12." the last part is "12"
                    // rather than empty, and empty text gives one empty part.
                    String lastPpart = s[s.length - 1];
                    if (lastPpart.length() == 3
                            || lastPpart.equalsIgnoreCase("0")
                            || (lastPpart.length() == 2 && (Character.getNumericValue(lastPpart.charAt(0)) > 2
                                    || (lastPpart.charAt(0) == '2' && Character.getNumericValue(lastPpart.charAt(1)) > 5)))) {
                        // append passes through the filter and calls this watcher again. The
                        // further dot it then tries would make an empty group, which the filter
                        // rejects, so the cycle stops. Examples: "30" and "0" get a dot, "25" and
                        // "10" wait for another digit.
                        ed.append('.');
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted; zero means the change only removed
                // text.
                if (count > 0) {
                    deleting = false;
                } else {
                    deleting = true;
                }
            }
        });
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String defaultHostName = "0.0.0.0";
        final WifiManager wm = (WifiManager) ElleRenApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final DhcpInfo dhcp = (wm != null) ? wm.getDhcpInfo() : null;
        if (dhcp != null) {
            int ip = dhcp.gateway;
            int[] octets = new int[4];
            // Each shift picks one byte of the int, the highest byte going into octets[0].
            octets[0] = ip >>> 24 & 0xff;
            octets[1] = ip >>> 16 & 0xff;
            octets[2] = ip >>> 8 & 0xff;
            octets[3] = ip & 0xff;

            // Octets are printed from index 3 down, so the byte in the lowest 8 bits of gateway
            // becomes the first dotted group.
            defaultHostName = String.format("%d.%d.%d.%d", octets[3], octets[2], octets[1], octets[0]);
        }

        return defaultHostName;
    }

    public HostEntryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupInputHandling();
    }

    public HostEntryPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupInputHandling();
    }
}
