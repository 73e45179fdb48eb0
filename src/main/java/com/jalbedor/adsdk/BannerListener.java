/*
 * Callbacks for banner events: shown with an info string, closed, clicked, or no ad available.
 */
package com.jalbedor.adsdk;

public interface BannerListener
{
  public void bannerShown(String info);

  public void bannerClosed();

  public void bannerClicked();

  public void noAdFound();
}
