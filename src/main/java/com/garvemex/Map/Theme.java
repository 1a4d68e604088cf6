package com.garvemex.Map;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

/**
 * Supplies a render theme from an in-memory XML string instead of a file, so OfflineMapView can
 * apply a style passed from JS. The string is encoded as UTF-8 each time a stream is requested. It
 * reports no menu callback, an empty relative path prefix and a non-Mapsforge theme; the setters
 * for the menu callback and Mapsforge flag do nothing. The resource provider is stored and
 * returned.
 */
public class Theme implements ThemeFile {

  protected String themeString;
  private XmlThemeResourceProvider resourceProvider;

  public Theme(String themeString) {
    this.themeString = themeString;
  }

  @Override
  public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
    return new ByteArrayInputStream(themeString.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public XmlThemeResourceProvider getResourceProvider() {
    return resourceProvider;
  }

  @Override
  public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
    this.resourceProvider = resourceProvider;
  }

  @Override
  public XmlRenderThemeMenuCallback getMenuCallback() {
    return null;
  }

  @Override
  public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {

  }

  @Override
  public String getRelativePathPrefix() {
    return "";
  }

  @Override
  public boolean isMapsforgeTheme() {
    return false;
  }

  @Override
  public void setMapsforgeTheme(boolean mapsforgeTheme) {

  }
}
