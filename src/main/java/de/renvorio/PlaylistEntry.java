/*
 * A JSON model for one playlist item. The `@Key` fields `file`, `md5` and `manifest_md5` are
 * filled from the matching JSON keys and read through getters.
 */
package de.renvorio;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class PlaylistEntry extends GenericJson {
  @Key
  private String file;

  @Key
  private String md5;

  @Key
  private String manifest_md5;

  public String getMd5() {
    return md5;
  }

  public String getFile() {
    return file;
  }

  public String getManifestMd5(){
    return manifest_md5;
  }

}
