package com.selsanor.vendor.custom;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

/**
 * Animates between two double[]{latitude, longitude} values and gives the LatLng in between, so
 * the animated value can be set straight on a map marker.
 */
public class DoubleArrayEvaluator implements TypeEvaluator<Object> {

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        double[] start = (double[]) startValue;
        double[] end = (double[]) endValue;
        double latitude = start[0] + fraction * (end[0] - start[0]);
        double longitude = start[1] + fraction * (end[1] - start[1]);
        return new LatLng(latitude, longitude);
    }
}
