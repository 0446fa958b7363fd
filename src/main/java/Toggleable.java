/**
 * Lets callers switch an implementing object on or off through one boolean setter.
 */
public interface Toggleable
{
	void setEnabled(boolean enabled);
}
