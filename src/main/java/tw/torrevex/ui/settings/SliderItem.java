/*
 * Pairs a slider with a label that shows its current number. Each change of the slider updates the
 * label and records the new Integer as the key's change, so getValue returns it from then on.
 */
package tw.torrevex.ui.settings;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A number from min to max, in steps of step, shown beside the slider; the key's value is an
 * Integer.
 */
public final class SliderItem extends Item<SliderItem> {
  private final int min;
  private final int max;
  private final int step;

  public SliderItem(final String label, final String key, final int min, final int max,
                    final int step) {
    super(label, key);
    this.min = min;
    this.max = max;
    this.step = step;
  }

  @Override
  protected JComponent create() {
    // The key's value must be an Integer within min..max when create runs, because it is cast and
    // unboxed into the slider's start.
    final JSlider slider = part(new JSlider(min, max, (Integer) value()));
    slider.setMinorTickSpacing(step);
    // Snapping follows the minor ticks: with min 0, max 100 and step 5, the knob settles only on
    // multiples of 5.
    slider.setSnapToTicks(true);
    slider.setPaintTicks(true);
    final JLabel number = new JLabel(String.valueOf(slider.getValue()));
    slider.addChangeListener(e -> {
      number.setText(String.valueOf(slider.getValue()));
      // Change events also fire while the knob is dragged, so changes always holds the latest
      // number.
      change(slider.getValue());
    });
    final JPanel control = new JPanel(new BorderLayout());
    control.setOpaque(false);
    control.add(slider, BorderLayout.CENTER);
    control.add(number, BorderLayout.EAST);
    return control;
  }
}
