/*
 * Sizes views as integer percentages of the display's pixel width or height, and adds or removes a
 * placeholder view in a parent. Each sizing method reads fresh DisplayMetrics from the
 * WindowManager of the given context. It applies the percentage with integer arithmetic,
 * multiplying before dividing so the result is truncated only once.
 */
package com.zalmevik.property.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * app界面相关的小工具
 */
public class AppUIUtils {

    /**
     * 获取屏幕宽的指定百分比
     *
     * @param context
     * @param percentage 百分比，如40%，直接输入40
     * @return
     */
    public static int getPercentageWidth(Context context, int percentage) {
        // For a display 1080 pixels wide and percentage 40, the result is 1080 * 40 / 100 = 432;
        // values over 100 give sizes larger than the screen.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        int width = outMetrics.widthPixels;

        return (width * percentage) / 100;
    }

    /**
     * 获取屏幕高的指定百分比
     *
     * @param context    上下文，可以是Activity，也可以是Application
     * @param percentage 百分比，如40%，直接输入40
     * @return
     */
    public static int getPercentageHeight(Context context, int percentage) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        int height = outMetrics.heightPixels;
        return (height * percentage) / 100;
    }

    /**
     * 设置view占屏幕的高/宽比例，只能设置整数
     *
     * @param context         上下文，可以是Activity，也可以是Application
     * @param view            要设置的view
     * @param widthPercentage 想要设置的宽占屏幕宽度的百分比
     * @param heightPercent   想要设置的高占屏幕高度的百分比
     */
    public static void setPercentage(Context context, View view, int widthPercentage, int heightPercent) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // The view must already have layout params, for example from being inflated into a parent,
        // because they are changed in place and then set back.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A percentage of 0 means that dimension is left as it is: on a 1080x1920 display, (50, 0)
        // sets the width to 540 and keeps the height.
        if (widthPercentage != 0) {
            layoutParams.width = (outMetrics.widthPixels * widthPercentage) / 100;
        }

        if (heightPercent != 0) {
            layoutParams.height = (outMetrics.heightPixels * heightPercent) / 100;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * 添加没有数据的视图
     *
     * @param parentView
     * @param noDataView
     */
    public static void addNoDataView(ViewGroup parentView, View noDataView) {
        // The indexOfChild check means repeated calls add the placeholder only once; it fills the
        // parent and is centred through the LinearLayout gravity.
        if (parentView != null && noDataView != null && -1 == parentView.indexOfChild(noDataView)) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            parentView.addView(noDataView, layoutParams);
        }
    }

    /**
     * 移除没有数据的视图
     *
     * @param parentView
     * @param noDataView
     */
    public static void removeNoDataView(ViewGroup parentView, View noDataView) {
        // The view is removed only when it is a current child, so calling this while no
        // placeholder is shown does nothing.
        if (parentView != null && noDataView != null && -1 != parentView.indexOfChild(noDataView)) {
            parentView.removeView(noDataView);
        }
    }
}
