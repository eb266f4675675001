package nl.melsano.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    public static String selectedProjectName;
    public static String selectedProjectId = "0";
    public static String selectedTool = "tool";
}
