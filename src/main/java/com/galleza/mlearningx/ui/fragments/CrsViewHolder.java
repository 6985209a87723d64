/*
 * Fills a course group row with the course name rendered from HTML, the course term, and a
 * professor image loaded with Picasso. It also turns an arrow to match the group's expanded flag.
 * bind keeps the Crs so that later expand and collapse calls can write the flag back, and a
 * rebound row then shows the same state. Sizes, padding and text styles are set once in the
 * constructor, because the views are reused across binds.
 */
package com.galleza.mlearningx.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.squareup.picasso.Picasso;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

class CrsViewHolder extends GroupViewHolder {
    private final ImageView arrowView;
    private final ImageView professorView;
    private final TextView crsNameView;
    private final TextView crsTermView;
    private final Picasso picasso;
    /**
     * This stays null until bind runs, so expand and collapse check it before writing the flag.
     */
    private Crs crs;

    public CrsViewHolder(View itemView, Picasso picasso) {
        super(itemView);
        this.picasso = picasso;

        arrowView = itemView.findViewById(R.id.arrow);

        professorView = itemView.findViewById(R.id.prof_image);
        ViewDimension.setSize(professorView, 184.0F, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewDimension.setPadding(professorView, 32, 0, 32, 0);

        crsNameView = itemView.findViewById(R.id.lecture_title);
        ViewDimension.setTextStyle(crsNameView, ViewDimension.SIZE_CONTENT_TITLE);
        ViewDimension.setPadding(crsNameView, 4, 0, 4, 0);

        TextView crsTermTitle = itemView.findViewById(R.id.crs_term_title);
        ViewDimension.setTextStyle(crsTermTitle, ViewDimension.SIZE_CONTENT_DESCRIPTION);

        crsTermView = itemView.findViewById(R.id.crs_term);
        ViewDimension.setTextStyle(crsTermView, ViewDimension.SIZE_CONTENT_DESCRIPTION);
    }

    public void bind(Crs crs) {
        this.crs = crs;

        crsNameView.setText(HtmlUtils.fromHtml(crs.lecItem.CrsName));
        crsTermView.setText(crs.lecItem.getCrsTerm());

        // The placeholder is set first so that a reused row does not show the previous course's
        // picture while the new one loads.
        professorView.setImageResource(R.drawable.prof_noimg);
        // A blank URL loads the placeholder drawable directly. Otherwise the URL is loaded, and
        // the placeholder is used if that load fails.
        if (StringUtils.isNullOrWhitespace(crs.lecItem.oldProfImageUrl)) {
            picasso.load(R.drawable.prof_noimg).into(professorView);
        } else {
            picasso.load(crs.lecItem.oldProfImageUrl).error(R.drawable.prof_noimg).into(professorView);
        }

        // A duration of 0 snaps the arrow to the stored state without a visible turn.
        if (crs.expanded) {
            animateExpand(0);
        } else {
            animateCollapse(0);
        }
    }

    @Override
    public void expand() {
        if (this.crs != null) {
            this.crs.expanded = true;
        }
        animateExpand(300);
    }

    @Override
    public void collapse() {
        if (this.crs != null) {
            this.crs.expanded = false;
        }
        animateCollapse(300);
    }

    /**
     * The arrow turns from 360 to 180 degrees around its centre. setFillAfter keeps the end angle
     * once the animation finishes; without it the arrow would jump back.
     */
    private void animateExpand(int duration) {
        RotateAnimation rotate =
                new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setFillAfter(true);
        arrowView.startAnimation(rotate);
    }

    /**
     * This is the reverse turn, from 180 to 360 degrees, which rests at the same angle as 0.
     */
    private void animateCollapse(int duration) {
        RotateAnimation rotate =
                new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setFillAfter(true);
        arrowView.startAnimation(rotate);
    }
}
