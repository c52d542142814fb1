/*
 * Callback that receives an sbImageView's layout bounds shortly after each layout pass.
 */
package net.evledex.ultinavi.controls;

public interface sbImageViewListener
{
	public void onSbImageViewLayout(sbImageView sender, boolean changed, int left, int top, int right, int bottom);
}
