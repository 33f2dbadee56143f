/*
 * Empty subclass that gives the app package its own Troposphere activity class.
 */
package com.qualario.grsf10;

public class TroposphereActivity extends com.ralnotor.troposphere.TroposphereActivity {
}
