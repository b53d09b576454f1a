/*
 * Binds a list of images into a staggered grid, giving each position a random height between one
 * and one and a half times its width. A position gets its ratio the first time it is bound, and
 * the ratio is kept in a static map. It therefore stays the same when the cell is rebound and is
 * shared by every adapter instance in the process.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Random;

public class DRWNRDK_StaggerRecycleViewAdapter extends RecyclerView.Adapter<DRWNRDK_StaggerViewHolder> {

    ArrayList<DRWNRDK_ModelItem> arrayList;
    Context context;

    private final Random mRandom;
    /**
     * Static, so ratios outlive the adapter, and a new list reuses the old ratios by position.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<>();


    public DRWNRDK_StaggerRecycleViewAdapter(Context context, ArrayList<DRWNRDK_ModelItem> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        mRandom = new Random();

    }

    @NonNull
    @Override
    public DRWNRDK_StaggerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drwnrdk_singlestagerview, null);
        return new DRWNRDK_StaggerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DRWNRDK_StaggerViewHolder holder, int position) {
        double positionRatio = getPositionRatio(position);
        Glide
                .with(context)
                .load(arrayList.get(position).getImage())
                .into(holder.imageView);

        // The cached ratio is passed to the view on every bind, so recycled cells take the height
        // of their new position.
        holder.imageView.setHeightRatio(positionRatio);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    private double getRandomHeightRatio() {
        return (mRandom.nextDouble() / 2.0) + 1.0; // height will be 1.0 - 1.5 the width
    }

    private double getPositionRatio(final int position) {
        // 0.0 marks a missing entry; generated ratios are at least 1.0, so a stored one is never
        // mistaken for missing. Example: nextDouble 0.6 gives 0.3 + 1.0 = 1.3.
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done generate and stash the columns height
        if (ratio == 0) {
            ratio = getRandomHeightRatio();
            sPositionHeightRatios.append(position, ratio);
            Log.d("TAG", "getPositionRatio:" + position + " ratio:" + ratio);
        }
        return ratio;
    }
}
