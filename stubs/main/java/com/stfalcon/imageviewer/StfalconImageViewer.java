// Stand-in for the StfalconImageViewer library, which is not served: only the members the app calls,
// written from its callers. A full-screen Dialog holding a ViewPager over the images, each page an
// ImageView filled by the caller's ImageLoader, with the caller's overlay view on top.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StfalconImageViewer<T> {
    private final Builder<T> builder;
    private List<T> images;
    private Dialog dialog;
    private ViewPager pager;
    private PagerAdapter adapter;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        this.images = new ArrayList<>(builder.images);
    }

    /** Closes the viewer. */
    public void close() {
        if (dialog != null) dialog.dismiss();
    }

    /** Replaces the images; the pages shown are loaded again. */
    public void updateImages(List<T> newImages) {
        images = new ArrayList<>(newImages);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void show() {
        final Context context = builder.context;
        final GestureDetector swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // In this stub, a fling that is more than twice as fast vertically as horizontally
                // closes the viewer at once, with no animation; the library instead lets the image
                // be dragged up or down and dismisses it past a threshold.
                if (Math.abs(vy) > 2 * Math.abs(vx)) {
                    close();
                    return true;
                }
                return false;
            }
        });
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (builder.swipeToDismiss && swipe.onTouchEvent(ev)) return true;
                return super.dispatchTouchEvent(ev);
            }
        };
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page in this stub is a plain ImageView that cannot be zoomed, unlike the
                // library, whose pages support pinch and double-tap zoom.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                builder.loader.loadImage(imageView, images.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        pager.setAdapter(adapter);
        if (!images.isEmpty()) {
            pager.setCurrentItem(Math.max(0, Math.min(builder.startPosition, images.size() - 1)), false);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View overlay = builder.overlayView;
        if (overlay != null) {
            if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
            root.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog.setContentView(root);
        dialog.show();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private int startPosition;
        private boolean swipeToDismiss = true;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;

        public Builder(Context context, List<T> images, ImageLoader<T> loader) {
            this.context = context;
            this.images = images;
            this.loader = loader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        /** Whether a vertical fling closes the viewer. */
        public Builder<T> allowSwipeToDismiss(boolean allow) {
            swipeToDismiss = allow;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            overlayView = view;
            return this;
        }

        /** Builds the viewer and shows it. */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.show();
            return viewer;
        }
    }
}
