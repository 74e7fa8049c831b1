/*
 * Reads an erecept deletion request, exposing the erecept id and pac from the wrapped JSON.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class DeleteEreceptInputWrapper extends GenericInputWrapper
{
  public DeleteEreceptInputWrapper(JSONObject json)
  {
    super(json);
  }

  public String getEreceptId()
  {
    final String result = json.optString("ereceptid");
    return result;
  }

  public String getPac()
  {
    final String result = json.optString("pac");
    return result;
  }

  @Override
  public void validate()
  {
    // Base checks run first; a missing or empty ereceptid then fails validation.
    super.validate();

    String ereceptId = getEreceptId();

    if (ereceptId == null || "".equals(ereceptId))
    {
      throw new IllegalStateException("Nebylo uvedeno id ereceptu.");
    }
  }
}
