/*
 * A JSON model read by the Google API client parser. The `@Key` fields `manifest`, `playlist`,
 * `type` and `assigned` are filled from the same-named keys and exposed read-only.
 */
package de.renvorio;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class Playlist2Response extends GenericJson {

  @Key
  private String manifest;
  
  @Key
  private String playlist;
  
  @Key
  private String type;
  
  /**
   * This is a boxed `Boolean`, so an absent key leaves null rather than false.
   */
  @Key
  private Boolean assigned;
  
  public String getManifest() {
    return manifest;
  }
  
  public String getPlaylist() {
    return playlist;
  }
  
  public String getType() {
    return type;
  }
  
  public Boolean getAssigned() {
    return assigned;
  }
}
