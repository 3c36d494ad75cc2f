/*
 * Adds a pill-shaped "▶ YouTube" TextView button beside a reference view in the same
 * RelativeLayout, sized from the reference's height. It rewires the layout so the reference sits
 * at the button's start side, and D-pad right moves from the reference onto the button. A tag
 * check makes a repeated install do nothing.
 */
package com.renbelio.ottpro.youtube;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbelio.ottpro.ui.common.HomeHeaderLayout;

public final class HomeYouTube {
    /**
     * Both views are sized from the reference's pixel size; ny copies rp's rules before START_OF
     * is added to rp. Example: for a reference 200×100 px, the button is 215×70, its text is 30 px
     * and its corners are 21. The focused and pressed states get a brighter red with a white
     * stroke of max(2, 70/14) = 5 px, while the default state is darker with no stroke. The
     * reference shrinks to 180 px wide. The parent must be a RelativeLayout, or the casts throw.
     */
    public static void install(Activity a, View ref){ RelativeLayout root=(RelativeLayout)ref.getParent(); if(root.findViewWithTag("home_youtube")!=null) return; RelativeLayout.LayoutParams rp=(RelativeLayout.LayoutParams)ref.getLayoutParams(); RelativeLayout.LayoutParams ny=new RelativeLayout.LayoutParams(rp); ny.width=Math.round(rp.height*2.15f); ny.height=Math.round(rp.height*.70f); rp.width=Math.round(rp.width*.90f); TextView b=new TextView(a); b.setTag("home_youtube"); b.setId(View.generateViewId()); b.setText("\u25b6 YouTube"); b.setGravity(Gravity.CENTER); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setTextColor(Color.WHITE); b.setTextSize(TypedValue.COMPLEX_UNIT_PX,rp.height*.30f); b.setContentDescription("Abrir YouTube Premium"); b.setSingleLine(); b.setFocusable(true); b.setFocusableInTouchMode(true); StateListDrawable bg=new StateListDrawable(); bg.addState(new int[]{android.R.attr.state_focused}, pill(0xffbe151b,ny.height,true)); bg.addState(new int[]{android.R.attr.state_pressed}, pill(0xffbe151b,ny.height,true)); bg.addState(new int[0], pill(0xff941419,ny.height,false)); b.setBackground(bg); b.setOnClickListener(v->YouTubeActivity.open(a)); root.addView(b,ny); rp.addRule(RelativeLayout.START_OF,b.getId()); ref.setLayoutParams(rp); ref.setNextFocusRightId(b.getId()); HomeHeaderLayout.install(ref);} private static GradientDrawable pill(int c,int h,boolean s){GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(h*.30f); if(s)d.setStroke(Math.max(2,h/14),Color.WHITE); return d;}}
