/*
 * Abstract splash screen that shows the host's aimi_splash layout, fades an image in over three
 * seconds, then calls the subclass's onSplashStop and finishes. Layout and view ids are looked up
 * by name in the app's own package, so the host app supplies them. If that lookup or the animation
 * setup throws, onSplashStop and finish run at once so startup continues.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AimiSplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // getIdentifier gives 0 for a missing layout and setContentView(0) then throws, which lands
       // in the catch below.
       try {

           // 按包名和资源名称查找闪屏布局
           setContentView(getResources().getIdentifier("aimi_splash","layout",
                   getPackageName()));
           appendAnimation();
       }catch (Exception e) {
           e.printStackTrace();
           Log.e("MTZXSDK","没有找到闪屏图资源：" + e.getLocalizedMessage());
           onSplashStop();
           finish();
       }
    }

    //防止子类覆写出错
   private void appendAnimation() {
        //透明度动画
       AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
       // With a repeat count of 0 the reverse mode never applies; the fade plays once from
       // transparent to opaque.
       alphaAnimation.setRepeatMode(Animation.REVERSE);
       alphaAnimation.setRepeatCount(0);
       alphaAnimation.setDuration(3000);

       //通过活动布局文件获取到视图控件
       ImageView imageView = findViewById(getResources().getIdentifier("aimi_splash_img","id",
               getPackageName()));

       // Fallback: inflates the layout aimi_splash_layout and takes its first child as the image.
       if (imageView==null) {
           // 必须设置装入图透明的满屏LAYOUT
           int layoutId = getResources().getIdentifier("aimi_splash_layout", "layout", getPackageName());
           //获取LayoutInflater布局填充器
           LayoutInflater layoutInflater = LayoutInflater.from(this);
           //使用LayoutInflater布局填充器
           // 第一个参数是要加载的布局ID
           // 第二个参数是父布局，这里传null
           RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(layoutId, null);
           // Assumes the first child is an ImageView; otherwise the ClassCastException reaches
           // onCreate's catch and the splash ends immediately.
           imageView = (ImageView) rl.getChildAt(0);
       }

       //调用视图控件的setAnimation方法 传入AlphaAnimation类实例 开始执行过渡动画的运作
       imageView.setAnimation(alphaAnimation);

        // onAnimationEnd is the only exit when setup succeeds, so the splash lasts as long as the
        // animation runs.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            //动画开始时自动执行的方法
            @Override
            public void onAnimationStart(Animation animation) {

            }

            //动画结束时自动执行的方法
            @Override
            public void onAnimationEnd(Animation animation) {
                onSplashStop();
               finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    /**
     * Called just before finish, both when the fade ends and when setup fails.
     */
    public abstract void onSplashStop();
}
