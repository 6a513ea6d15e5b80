/*
 * Robolectric tests for the Login screen against the stub server. A helper fills the user and
 * password fields and clicks the login button. Each test then checks the screen the app opens, the
 * dialog it shows or the session flags it writes. Cases cover a successful login that takes a
 * device slot, empty-field errors, a wrong password, expired and full accounts, and the password
 * visibility toggle.
 */
package com.alvoro.tv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

  /**
   * Builds a fresh Login activity on each call and returns it for assertions.
   */
  private Login login(String user, String password) {
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    ((EditText) login.findViewById(R.id.edusuario)).setText(user);
    ((EditText) login.findViewById(R.id.edpassword)).setText(password);
    login.findViewById(R.id.buttonlogin).performClick();
    return login;
  }

  @Test
  public void validUserWithFreeSlotOpensTvList() throws Exception {
    // Two slots with none used leaves one free for this login.
    Stub.server().setSlots("demo@tv.example", 2, 0);
    Login login = login("demo@tv.example", "demo123");
    Stub.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    Intent next = shadowOf(login).getNextStartedActivity();
    assertEquals(SampleChooserActivity.class.getName(), next.getComponent().getClassName());
    // The basic plan's list address is passed on to the TV list.
    assertEquals("https://media.streamhost.example/basico.json", next.getStringExtra("JsonTmp"));
    assertEquals("1", login.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", ""));
    // A successful login takes one device slot.
    assertEquals(1, Stub.server().user("demo@tv.example").usedSlots);
    // No unencrypted request may carry a password parameter.
    assertTrue(Stub.server().plainRequests().stream().noneMatch(r -> r.contains("password=")));
    assertTrue(login.getSharedPreferences("preferenciasApp", Context.MODE_PRIVATE)
        .getString("JsonTmpMovies", "").startsWith("https://media.streamhost.example/movies.json"));
    // The last user name comes back on the next start.
    Login again = Robolectric.buildActivity(Login.class).setup().get();
    assertEquals("demo@tv.example", ((EditText) again.findViewById(R.id.edusuario)).getText().toString());
  }

  @Test
  public void emptyFieldsShowFieldErrors() {
    // An empty user field gets an error; a second login with an empty password puts the error on
    // that field.
    Login login = login("", "x");
    assertNotNull(((EditText) login.findViewById(R.id.edusuario)).getError());
    login = login("demo@tv.example", "");
    assertNotNull(((EditText) login.findViewById(R.id.edpassword)).getError());
    // Neither failed validation starts another activity.
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  @Test
  public void wrongPasswordShowsCredentialsError() throws Exception {
    // Called only for its effect on the stub server before logging in.
    Stub.server();
    Login login = login("demo@tv.example", "wrong");
    Stub.await(() -> ShadowDialog.getLatestDialog() != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The credentials error dialog is recognised by its cancel button.
    assertNotNull(dialog.findViewById(R.id.buttoncancelar));
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  @Test
  public void expiredAccountAndFullSlotsGoBackToLogin() throws Exception {
    Stub.server();
    // One stub account is expired and the other has no free slot.
    for (String user : new String[] {"vencido@tv.example", "lleno@tv.example"}) {
      // Reset so the latest dialog belongs to this iteration.
      ShadowDialog.reset();
      Login login = login(user, "demo123");
      Stub.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Each account's dialog has its own view that leads back to Login.
      android.view.View back = user.startsWith("vencido") ? dialog.findViewById(R.id.textlogin) : dialog.findViewById(2131361915);
      back.performClick();
      assertEquals(Login.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
      // Returning to Login leaves the session flag at "0".
      assertEquals("0", login.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).getString("isLogged", ""));
    }
  }

  @Test
  public void eyeButtonTogglesPasswordVisibility() {
    Login login = Robolectric.buildActivity(Login.class).setup().get();
    EditText password = login.findViewById(R.id.edpassword);
    // The first click makes the password visible and the second hides it again.
    login.findViewById(R.id.verPassword_button).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    login.findViewById(R.id.verPassword_button).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
  }
}
