/*
 * A JSON model for a registration reply. The `@Key` fields `id` and `secret` are filled from the
 * matching keys and exposed by getters.
 */
package de.renvorio;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class RegisterResponse extends GenericJson {
  @Key
  private String id;

  public String getId(){
    return id;
  }

  @Key
  private String secret;

  public String getSecret(){
    return secret;
  }}
