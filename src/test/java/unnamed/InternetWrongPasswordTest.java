/*
 * Connects with a wrong password, checks the PC received it, and expects only the refusal status
 * on the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InternetWrongPasswordTest {
	@Test
	public void aWrongPasswordShowsWrongPassword() throws Exception {
		InternetConnectionTest.connect("guess");
		assertEquals("guess", InternetConnectionTest.given);
		Thread.sleep(500);
		InternetConnectionTest.assertStatus("Wrong password");
	}
}
