package app.ixnenia.collector;

/** Square variant of the scan home-screen widget. */
public class ScanWidgetSquareProvider extends ScanWidgetProvider {
  /**
   * Swaps in the square layout and root view; everything else is inherited.
   */
  @Override
  protected int layoutResId() {
    return R.layout.widget_scan_square;
  }

  @Override
  protected int rootViewId() {
    return R.id.widget_scan_square_root;
  }
}
