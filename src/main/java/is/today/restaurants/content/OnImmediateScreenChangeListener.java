package is.today.restaurants.content;

/**
 * Informed when immediately entering or immediately leaving the device viewport.
 */
public interface OnImmediateScreenChangeListener
{
    void onImmediateScreenEnter();

    void onImmediateScreenExit();
}
