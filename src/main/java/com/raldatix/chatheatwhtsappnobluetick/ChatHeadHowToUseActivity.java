/*
 * Walks the user through eight animated GIF steps in a paged viewer with back, next/finish and
 * skip controls. ImagePagerAdapter builds one GifImageView per page from stepImages. The page
 * listener updates the counter, hides back on the first page and swaps next for finish on the
 * last. Skip, finish and the back key share one exit rule: a set
 * ChatHeadStartActivity.howToUseOpened is cleared, otherwise ChatHeadStartActivity is started, and
 * then this screen finishes.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCustomViewPager;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ChatHeadHowToUseActivity extends AppCompatActivity {
    TextView skipButton;
    TextView dotsText;
    ImageView leftButton, rightButton;
    /**
     * Page order of the guide; the literal 7 and "/8" elsewhere in this class assume exactly eight
     * entries.
     */
    Integer[] stepImages = new Integer[]{
            R.mipmap.step1,
            R.mipmap.step2,
            R.mipmap.step3,
            R.mipmap.step4,
            R.mipmap.step5,
            R.mipmap.step6,
            R.mipmap.step7,
            R.mipmap.step8
    };

    /**
     * A set flag is cleared and the activity just finishes; an unset flag opens
     * ChatHeadStartActivity first.
     */
    private void onSkipClicked(View view) {
        if (ChatHeadStartActivity.howToUseOpened) {
            ChatHeadStartActivity.howToUseOpened = false;
        } else {
            startActivity(new Intent(this, ChatHeadStartActivity.class));
        }
        finish();
    }

    /**
     * Index 7 is the eighth and last page, where this button exits with the same flag handling as
     * skip. On other pages it advances one page with smooth scrolling.
     */
    private void onNextClicked(ChatHeadCustomViewPager viewpage, View view) {
        if (viewpage.getCurrentItem() == 7) {
            if (ChatHeadStartActivity.howToUseOpened) {
                ChatHeadStartActivity.howToUseOpened = false;
            } else {
                startActivity(new Intent(this, ChatHeadStartActivity.class));
            }
            finish();
        }
        viewpage.setCurrentItem(viewpage.getCurrentItem()+1,true);

    }

    public void onBackPressed() {
        if (ChatHeadStartActivity.howToUseOpened) {
            ChatHeadStartActivity.howToUseOpened = false;
        } else {
            startActivity(new Intent(this, ChatHeadStartActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat_head_how_to_use);


        dotsText = findViewById(R.id.dotstext);
        skipButton = findViewById(R.id.skipbtn);
        skipButton.setOnClickListener(view -> onSkipClicked(view));
        ChatHeadCustomViewPager viewPage = findViewById(R.id.viewPage);
        leftButton = findViewById(R.id.left_btn);
        // The page listener makes this button invisible on page 0, and an invisible view takes no
        // clicks, so it only moves back from later pages.
        leftButton.setOnClickListener(view -> viewPage.setCurrentItem(viewPage.getCurrentItem()-1,true));
        rightButton = findViewById(R.id.right_btn);
        rightButton.setOnClickListener(view -> onNextClicked(viewPage, view));

        viewPage.setOffscreenPageLimit(0);
        viewPage.setOnPageChangeListener(new ChatHeadCustomViewPager.PageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based and is added to 1 before the string is joined, so page 0
                // shows "1/8" and page 7 shows "8/8".
                dotsText.setText(position + 1 + "/8");

                if (position == 0) {
                    leftButton.setVisibility(View.INVISIBLE);
                } else {
                    leftButton.setVisibility(View.VISIBLE);
                }

                if (position == 7) {
                    skipButton.setVisibility(View.GONE);
                    rightButton.setImageResource(R.drawable.finish_btn);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                    rightButton.setImageResource(R.drawable.next_btn);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPage.setAdapter(new ImagePagerAdapter(this));
    }

    public class ImagePagerAdapter extends PagerAdapter {
        Context context;

        ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return stepImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = null;
            try {
                // Each mipmap id is decoded as a GIF. An unreadable one throws IOException, and
                // the page comes back null.
                final GifDrawable gifDrawable = new GifDrawable(getResources(), stepImages[position]);
                imageView = new GifImageView(this.context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(20, 20, 20, 20);
                imageView.setImageDrawable(gifDrawable);
                // Index 0 puts each new page first in the container's child order.
                container.addView(imageView, 0);
                // After one play-through the animation stops and seeks to its end, so each step
                // holds its final frame instead of looping.
                gifDrawable.addAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationCompleted(int loopNumber) {
                        gifDrawable.stop();
                        gifDrawable.seekTo(gifDrawable.getDuration());
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key instantiateItem returns is the page view itself, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
