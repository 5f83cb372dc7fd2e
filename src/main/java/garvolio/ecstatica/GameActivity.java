package garvolio.ecstatica;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in for the game engine, which is not rebuilt here: it only shows which game it was
 *  handed in the "game" extra. */
public class GameActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setText("Game: " + getIntent().getStringExtra("game"));
    setContentView(text);
  }
}
