/*
 * Immutable login pair; equality and hashing use both fields together, and the name DEMO marks
 * demo mode.
 */
package User;

import java.util.Objects;

public class User {
	private final String username;
	private final String password;

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isDemo() {
		// Putting the constant first means a null username gives false instead of throwing.
		return "DEMO".equals(username);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && username.equals(((User) o).username)
				&& password.equals(((User) o).password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, password);
	}
}
