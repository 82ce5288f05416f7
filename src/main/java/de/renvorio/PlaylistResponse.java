/*
 * A JSON model for a playlist reply. The `@Key` fields `message`, `project` and `user` are filled
 * from the same-named JSON keys and read through getters.
 */
package de.renvorio;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class PlaylistResponse extends GenericJson {
  @Key
  private String message;

  @Key
  private String project;

  @Key
  private String user;

  public String getMessage(){ return message;}
  public String getProject(){ return project;}
  public String getUser(){ return user;}
}
