package com.ixrino.net.forms;

import android.content.Context;

import java.util.List;

/**
 * A form to post: the URL it goes to and the fields it carries. setContext comes before
 * getFormData.
 */
public interface IFormData {

	public List<FormField> getFormData();

	public void setContext(Context ctx);

	public String getFormUrl();

}
