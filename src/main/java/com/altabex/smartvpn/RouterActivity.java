/*
 * Shows the routers that VpnMatcherClient.GetList fetches for the server, listkey and mac passed
 * in the intent. A cancelable progress dialog stays up until the request finishes, and then the
 * list is filled or an error toast appears. Tapping a row returns its index as the "position"
 * extra with RESULT_OK and closes the screen.
 */
package com.altabex.smartvpn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.altabex.smartvpn.service.VpnMatcherClient;

public class RouterActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.router_list);

        FrameLayout theLayout = findViewById(R.id.frameLayout);
        // Adds 350 pixels to the top padding of the frame.
        theLayout.setPadding(theLayout.getLeft(), theLayout.getTop()+350, theLayout.getRight(), theLayout.getBottom());

        String server = getIntent().getStringExtra("server");
        String listkey = getIntent().getStringExtra("listkey");
        String mac = getIntent().getStringExtra("mac");

        // Any empty extra only shows a toast; the screen stays open, empty and without the up
        // arrow.
        if (server.isEmpty() || listkey.isEmpty() || mac.isEmpty())
        {
            Toast.makeText(MainActivity.getInstance(), R.string.macisempty, Toast.LENGTH_SHORT).show();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(true);
        dialog.show();
        VpnMatcherClient.GetList list = new VpnMatcherClient.GetList(server, listkey, mac);
        // Runs once the request ends, on success or error; a non-empty responseMessage wins over
        // the static data, and null data gives a toast naming the MAC address.
        list.queue.addRequestFinishedListener(request -> {
            ListView listView = findViewById(R.id.listView);
            if (!list.responseMessage.isEmpty())
            {
                Toast.makeText(RouterActivity.this, list.responseMessage, Toast.LENGTH_SHORT).show();
            } else if (VpnMatcherClient.GetList.data != null)
            {
                listView.setAdapter(new SimpleAdapter(RouterActivity.this, VpnMatcherClient.GetList.data, R.layout.list_router_item,
                    new String[]{"name", "model", "mac", "net"},
                    new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4}));
            } else
                Toast.makeText(RouterActivity.this, "Error: " + VpnMatcherClient.macAddr, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            // The position is the row index in GetList.data order; onBackPressed then closes with
            // that result.
            listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                super.onBackPressed();
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the up arrow is handled, closing without a result.
        switch (item.getItemId()) {
        case android.R.id.home:
            super.onBackPressed();
            return true;
        }

        return false;
    }

}
