package Garvezo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Stacks the visible components of a container top to bottom, vgap apart. Each one is aligned
 * by the FlowLayout alignment (LEFT, CENTER or RIGHT) and kept hgap from the side it is aligned
 * to. With hfill each is stretched to the container's width less hgap; with vfill the last one
 * gets the height that is left.
 */
public class VerticalFlowLayout extends FlowLayout {
  boolean hfill;
  boolean vfill;

  public VerticalFlowLayout() {
    this(FlowLayout.LEFT, 5, 5, true, false);
  }

  public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
    super(align, hgap, vgap);
    this.hfill = hfill;
    this.vfill = vfill;
  }

  public Dimension preferredLayoutSize(Container target) {
    return layoutSize(target, true);
  }

  public Dimension minimumLayoutSize(Container target) {
    return layoutSize(target, false);
  }

  private Dimension layoutSize(Container target, boolean preferred) {
    synchronized (target.getTreeLock()) {
      Dimension dim = new Dimension(0, 0);
      int count = 0;
      for (int i = 0; i < target.getComponentCount(); i++) {
        Component c = target.getComponent(i);
        if (!c.isVisible())
          continue;
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        dim.width = Math.max(dim.width, d.width);
        dim.height += d.height;
        count++;
      }
      // The vgap goes only between components, never above the first or below the last.
      if (count > 1)
        dim.height += getVgap() * (count - 1);
      Insets insets = target.getInsets();
      // One hgap is added, matching the single hgap layoutContainer keeps beside each component.
      dim.width += insets.left + insets.right + getHgap();
      dim.height += insets.top + insets.bottom;
      return dim;
    }
  }

  public void layoutContainer(Container target) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int maxWidth = target.getSize().width - insets.left - insets.right - getHgap();
      int bottom = target.getSize().height - insets.bottom;
      int y = insets.top;
      Component last = null;
      for (int i = 0; i < target.getComponentCount(); i++) {
        // The last visible component is found first, so vfill stretches only that one.
        Component c = target.getComponent(i);
        if (c.isVisible())
          last = c;
      }
      for (int i = 0; i < target.getComponentCount(); i++) {
        Component c = target.getComponent(i);
        if (!c.isVisible())
          continue;
        // Layout uses preferred sizes even when the container was sized from minimum sizes.
        Dimension d = c.getPreferredSize();
        int w = hfill ? maxWidth : Math.min(d.width, maxWidth);
        int h = d.height;
        // vfill only grows the last component and never shrinks it below its preferred height.
        if (vfill && c == last && bottom - y > h)
          h = bottom - y;
        int x = insets.left + getHgap();
        if (getAlignment() == FlowLayout.CENTER)
          x = insets.left + getHgap() / 2 + (maxWidth - w) / 2;
        else if (getAlignment() == FlowLayout.RIGHT)
          x = insets.left + maxWidth - w;
        c.setBounds(x, y, w, h);
        y += h + getVgap();
      }
    }
  }
}
