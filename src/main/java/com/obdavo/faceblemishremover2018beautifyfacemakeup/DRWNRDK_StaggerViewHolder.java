/*
 * Forwards a tap on a whole grid cell, with its adapter position, to the hosting
 * DRWNRDK_MyCreation.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public class DRWNRDK_StaggerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    DRWNRDK_DynamicHeightImageView imageView;

    public DRWNRDK_StaggerViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        imageView = itemView.findViewById(R.id.single_stagger_imageview);
    }

    @Override
    public void onClick(View view) {
        // May be NO_POSITION (-1) if the item was removed; a context other than DRWNRDK_MyCreation
        // makes the cast throw.
        final int adapterPosition = getAdapterPosition();
        Log.e("DRWNRDK_StaggerViewHolder", "Element " + adapterPosition + " clicked.");
        ((DRWNRDK_MyCreation) view.getContext()).onClickCalled(adapterPosition);
    }
}
