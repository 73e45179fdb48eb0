package com.jalbedor.adsdk;

public abstract interface BannerListener
{
  public abstract void bannerShown(String info);

  public abstract void bannerClosed();

  public abstract void bannerClicked();

  public abstract void noAdFound();
}
