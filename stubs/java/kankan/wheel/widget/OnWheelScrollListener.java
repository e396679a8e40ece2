/*
 * Stand-in for the android-wheel widget (kankan.wheel, served by no registry): told when a wheel
 * starts and stops scrolling.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
