/*
 * Represents one entry built from a JSON object: an id, an active flag, a share URL, three
 * timestamps and an optional nested BDBImage. parseJSON handles each key on its own. A missing or
 * null key, or a value that fails to convert, leaves that field unchanged and only prints the
 * error. Dates are read and written with the pattern "yyyy-MM-dd HH:mm:ss" in the default time
 * zone and stored as epoch milliseconds. toString writes the same keys back as indented JSON,
 * nesting the image's own JSON. release forwards to the image so that its bitmap is recycled.
 */
package com.dravotor.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Coretan
{
	private String coretanId;
	private boolean active;
	private String shareUrl;
	private BDBImage image;
	/**
	 * Epoch milliseconds; 0 means never set, and toString writes any value of 0 or less as null.
	 */
	private long dateAdded, datePublished, dateModified;

	/**
	 * A null object leaves every field at its default: null, false or 0.
	 */
	public Coretan(JSONObject oCoretan)
	{
		super();

		parseJSON(oCoretan);
	}

	public String getCoretanId()
	{
		return coretanId;
	}

	public long getDateAdded()
	{
		return dateAdded;
	}

	public long getDateModified()
	{
		return dateModified;
	}

	public long getDatePublished()
	{
		return datePublished;
	}

	public BDBImage getImage()
	{
		return image;
	}

	public String getShareUrl()
	{
		return shareUrl;
	}

	public boolean isActive()
	{
		return active;
	}

	public void release()
	{
		if (getImage() != null)
		{
			getImage().release();
		}
	}

	public void parseJSON(JSONObject oCoretan)
	{
		if (oCoretan != null)
		{
			// The formatter is created per call, so no instance is shared between threads; it
			// parses text in the device's default time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (oCoretan.isNull("coretan_id") == false)
			{
				try
				{
					this.coretanId = oCoretan.getString("coretan_id");
				}
				catch (JSONException eCoretanId)
				{
					eCoretanId.printStackTrace();
				}
			}

			if (oCoretan.isNull("active") == false)
			{
				try
				{
					// Only the string "1" means active; any other value turns the entry off.
					this.active = oCoretan.getString("active").equalsIgnoreCase("1");
				}
				catch (JSONException eActive)
				{
					eActive.printStackTrace();
				}
			}

			if (oCoretan.isNull("share_url") == false)
			{
				try
				{
					this.shareUrl = oCoretan.getString("share_url");
				}
				catch (JSONException eShareUrl)
				{
					eShareUrl.printStackTrace();
				}
			}

			if (oCoretan.isNull("date_added") == false)
			{
				try
				{
					String tDateAdded = oCoretan.getString("date_added");
					// parse reads a matching prefix and ignores trailing text; text that does not
					// match throws ParseException, which keeps the old value.
					this.dateAdded = simpleDateFormat.parse(tDateAdded).getTime();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (JSONException eDateAdded)
				{
					eDateAdded.printStackTrace();
				}
			}

			if (oCoretan.isNull("date_published") == false)
			{
				try
				{
					String tDatePublished = oCoretan.getString("date_published");
					this.datePublished = simpleDateFormat.parse(tDatePublished).getTime();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (JSONException eDatePublished)
				{
					eDatePublished.printStackTrace();
				}
			}

			if (oCoretan.isNull("date_modified") == false)
			{
				try
				{
					String tDateModified = oCoretan.getString("date_modified");
					this.dateModified = simpleDateFormat.parse(tDateModified).getTime();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (JSONException eDateModified)
				{
					eDateModified.printStackTrace();
				}
			}

			// The nested object goes to BDBImage, which reads only its "original" key; a
			// non-object value throws JSONException and leaves image unchanged.
			if (oCoretan.isNull("image_url") == false)
			{
				try
				{
					JSONObject oImage = oCoretan.getJSONObject("image_url");
					this.image = new BDBImage(oImage);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setCoretanId(String coretanId)
	{
		this.coretanId = coretanId;
	}

	public void setDateAdded(long dateAdded)
	{
		this.dateAdded = dateAdded;
	}

	public void setDateModified(long dateModified)
	{
		this.dateModified = dateModified;
	}

	public void setDatePublished(long datePublished)
	{
		this.datePublished = datePublished;
	}

	public void setImage(BDBImage image)
	{
		this.image = image;
	}

	public void setShareUrl(String shareUrl)
	{
		this.shareUrl = shareUrl;
	}

	/**
	 * Produces text that parseJSON can read back, except that BDBImage drops its local path on the
	 * way.
	 */
	@Override
	public String toString()
	{
		JSONObject jsonObj = new JSONObject();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String result = null;

		try
		{
			if (this.coretanId != null)
			{
				jsonObj.put("coretan_id", this.coretanId);
			}
			else
			{
				jsonObj.put("coretan_id", JSONObject.NULL);
			}
		}
		catch (JSONException eCoretanId)
		{
			eCoretanId.printStackTrace();
		}

		try
		{
			// active is written as the number 1 or 0, for example true gives "active": 1.
			if (this.active == true)
			{
				jsonObj.put("active", 1);
			}
			else
			{
				jsonObj.put("active", 0);
			}
		}
		catch (JSONException eActive)
		{
			eActive.printStackTrace();
		}

		try
		{
			if (this.shareUrl != null)
			{
				jsonObj.put("share_url", this.shareUrl);
			}
			else
			{
				jsonObj.put("share_url", JSONObject.NULL);
			}
		}
		catch (JSONException eShareUrl)
		{
			eShareUrl.printStackTrace();
		}

		try
		{
			// A date that was never parsed stays 0 and comes out as "date_added": null.
			if (this.dateAdded > 0)
			{
				jsonObj.put("date_added", simpleDateFormat.format(new Date(this.dateAdded)));
			}
			else
			{
				jsonObj.put("date_added", JSONObject.NULL);
			}
		}
		catch (JSONException eDateAdded)
		{
			eDateAdded.printStackTrace();
		}

		try
		{
			if (this.datePublished > 0)
			{
				jsonObj.put("date_published", simpleDateFormat.format(new Date(this.datePublished)));
			}
			else
			{
				jsonObj.put("date_published", JSONObject.NULL);
			}
		}
		catch (JSONException eDatePublished)
		{
			eDatePublished.printStackTrace();
		}

		try
		{
			if (this.dateModified > 0)
			{
				jsonObj.put("date_modified", simpleDateFormat.format(new Date(this.dateModified)));
			}
			else
			{
				jsonObj.put("date_modified", JSONObject.NULL);
			}
		}
		catch (JSONException eDateModified)
		{
			eDateModified.printStackTrace();
		}

		try
		{
			if (this.image != null)
			{
				// The image's text is parsed back into an object so that it nests as JSON instead
				// of appearing as a quoted string.
				jsonObj.put("image_url", new JSONObject(this.image.toString()));
			}
			else
			{
				jsonObj.put("image_url", JSONObject.NULL);
			}
		}
		catch (JSONException eImage)
		{
			eImage.printStackTrace();
		}

		try
		{
			// Indents by three spaces; if that fails, Object.toString is returned instead.
			result = jsonObj.toString(3);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result = super.toString();
		}
		return result;
	}
}
