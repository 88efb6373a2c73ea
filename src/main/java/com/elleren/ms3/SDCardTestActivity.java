/*
 * Shows the entries of an SdCardBrowser in a ListView and acts as that browser's listener, which
 * lets the browser ask it to refresh the list, show a path or start a scan. Taps on a row are
 * passed back to the browser by position. The inner FileAdapter stores no data and reads the count
 * and file names from the browser on every call, so notifyDataSetChanged is the only step needed
 * after the browser's contents change.
 */
package com.elleren.ms3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elleren.R;

public class SDCardTestActivity extends Activity implements SdCardBrowser.BrowserListener
{
    private SdCardBrowser fileBrowser;
    private FileAdapter fileAdapter;
    /**
     * Guards against scanning more than once for this activity instance.
     */
    private boolean scanStarted = false;
    private TextView pathLabel;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pathLabel = new TextView(this);
        setContentView(R.layout.sdcard_access);
        fileBrowser = new SdCardBrowser();
        // The listener is registered before init runs.
        fileBrowser.setListener(this);
        fileBrowser.init();
        fileAdapter = new FileAdapter(this);
        ListView directoryList = (ListView) this.findViewById(R.id.directoryList);
        directoryList.setAdapter(fileAdapter);
        directoryList.setOnItemClickListener((parent, view, position, id) -> {
            // Adapter rows match browser entries one to one, so the list position is used directly
            // as the entry index.
            fileBrowser.openEntry(position);
        });
    }
    
    public void refreshList()
    {
        fileAdapter.notifyDataSetChanged();
    }
    
    public void showPath(String path)
    {
        pathLabel.setText(path);
    }
    
    public void startScan()
    {
        // Only the first call starts a scan, and later calls do nothing.
        if (!scanStarted) {
            scanStarted = true;
            fileBrowser.scan();
        }
    }
    
    public class FileAdapter extends BaseAdapter
    {
        private final Context context;
        
        FileAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return fileBrowser.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused.
            View view = inflater.inflate(R.layout.filerowlayout, parent, false);

            TextView textView = view.findViewById(R.id.filenamelabel);

            // If the browser now holds fewer entries than the requested position, the row keeps
            // its layout's default label text.
            if (fileBrowser.getCount() > position) {
                textView.setText(fileBrowser.getFileName(position));
            }

            return view;
        }
    }
}
