/*
 * Wraps a JSON item node taken through deepCopy and reads its fields. The id and state are read
 * with requireString, and the rendered path may be null. The state comes back after a parse and
 * format round trip through CoordinateMapper.
 */
package app.camera;

import app.export.CoordinateMapper;

public final class RenderedItem {
  public final I1.t_2 json;

  public final String getId() {
    return FilmRollProject.requireString(this.json, "id");
  }

  public final String getRenderedRelativePath() {
    return FilmRollProject.getStringOrNull(this.json, "renderedRelativePath");
  }

  public final String getState() {
    return CoordinateMapper.format(CoordinateMapper.parse(FilmRollProject.requireString(this.json, "state")));
  }

  public RenderedItem(I1.t_2 node) {
    this.json = node.deepCopy();
  }
}
