/*
 * Lists the jpg, jpeg and png files of the folder named after the app at the root of external
 * storage, newest first by modification time, in a two-column vertical staggered grid. The adapter
 * is given the same list this activity holds. onClickCalled takes a position in that list and
 * opens DRWNRDK_ShareImageActivity with the chosen file's absolute path.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The saved images of the app folder, newest first, in a staggered grid. A tap opens the share
 * screen with that image.
 */
public class DRWNRDK_MyCreation extends AppCompatActivity {

    /**
     * Filled once in onCreate and handed to the adapter; the positions passed to onClickCalled
     * index into it.
     */
    ArrayList<DRWNRDK_ModelItem> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drwnrdk_activity_my_creation);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        File root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
        // listFiles gives null when the folder does not exist or cannot be read; the grid is then
        // shown empty.
        File[] files = root.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Comparing b to a gives descending order, so the file changed most recently
                    // comes first; sorting before filtering keeps that order in the list.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                // The name is lowercased first so IMG.JPG matches; matches needs the whole name to
                // fit, so a name like a.jpg.bak is skipped.
                if (file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)")) {
                    arrayList.add(new DRWNRDK_ModelItem(file));
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(new DRWNRDK_StaggerRecycleViewAdapter(this, arrayList));
    }

    public void onClickCalled(int position) {
        Intent intent = new Intent(this, DRWNRDK_ShareImageActivity.class);
        // The extra under the key "uri" carries a plain file path.
        intent.putExtra("uri", arrayList.get(position).getImage().getAbsolutePath());
        startActivity(intent);
    }
}
