/*
 * Declares an empty activity that inherits all behaviour from AppCompatActivity.
 */
package paper.topper.exam.examtopper;

import android.support.v7.app.AppCompatActivity;

public class StartUp extends AppCompatActivity {
}
