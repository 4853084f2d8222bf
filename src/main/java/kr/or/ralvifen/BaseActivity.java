/*
 * Empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package kr.or.ralvifen;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
