/*
 * Serves a ViewPager from a list of ready-made views, adding a view to the container when its page
 * is shown and removing it when the page is destroyed. addView and removeView change the same list
 * object passed to the constructor.
 */
package com.selsanor.vendor.custom.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PagerAdapter extends android.support.v4.view.PagerAdapter 
{
	private ArrayList<View> views = new ArrayList<View>();
	public PagerAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override public int getItemPosition (Object object) {
		// A view no longer in the list reports POSITION_NONE, so the pager drops its page on the
		// next update.
		int index = views.indexOf(object); if (index == -1) return POSITION_NONE; else return index;
	}

	@Override public Object instantiateItem(ViewGroup container, int position) 
	{
		View v = views.get(position); container.addView(v); 
		return v;
	}

	@Override public void destroyItem(ViewGroup container, int position, Object object) 
	{
		container.removeView(views.get(position));
	}

	@Override public int getCount() 
	{
		return views.size();
	}

	public int addView (View v) 
	{
		// Adding does not notify the pager, so the caller must call notifyDataSetChanged
		// afterwards.
		return addView(v, views.size());
	}

	public int addView (View v, int position) 
	{
		views.add(position, v); return position;
	}

	public int removeView (ViewPager pager, View v) 
	{
		return removeView(pager, views.indexOf(v));
	}

	public int removeView (ViewPager pager, int position) 
	{
		// The adapter is detached and reattached so the pager rebuilds every page from the
		// shortened list.
		pager.setAdapter(null); views.remove(position); pager.setAdapter(this);
		return position;
	}

	public View getView (int position) 
	{
		return views.get(position);
	}

	@Override public boolean isViewFromObject (View view, Object object) 
	{
		return view==object;
	}
}
