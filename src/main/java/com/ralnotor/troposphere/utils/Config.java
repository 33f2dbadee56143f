/*
 * Loads the app's configuration as a signed and encrypted blob fetched through the web cache,
 * checks and decrypts it, and serves typed lookups by dotted key paths. One shared instance holds
 * the parsed JSON. newInstance attaches the activity, and the first lookup or init() starts a
 * load; the load only proceeds once an activity is attached, and it calls the activity's firstJump
 * when done. The static flags initializing, error and dialog are shared across threads: while
 * initializing is set, lookups return null or the caller's default. Failures go to
 * showConfigError, which shows at most one blocking dialog offering exit or a reload that clears
 * the cache.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.text.Html;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class Config {
    public static final int PLATFORM_ID = 14;
    /**
     * Resolved lazily by getInitialUrl and kept for later calls; it is package-visible, so other
     * code in this package can set it before the first read.
     */
    static String INITIAL_URL;
    private static Config instance;
    /**
     * Set by getLocalObject to the key it could not find, so the error dialog can name that key
     * when logging is enabled; init clears it when the load itself fails.
     */
    private static String lastIncorrectKey;
    /**
     * error stops a second dialog until reset or close clears it; initializing is true while a
     * load runs and makes get and opt skip the config; dialog is true while the error dialog is on
     * screen.
     */
    private static boolean error, initializing, dialog;
    private JSONObject config;
	private TroposphereActivity mActivity;
    /**
     * Maps each controller's class_name to its index in the controllers array; it is rebuilt on
     * every successful decode and read by getPath.
     */
    private HashMap<String, Integer> classToControllerPaths = new HashMap<String, Integer>();

    public static String getInitialUrl() {

        // In debug builds a defines.json asset may override the URL; any read or parse failure is
        // swallowed, and the default below is used instead.
        if (Config.INITIAL_URL == null && Utils.isDebugEnabled()) {
            try {
                InputStream stream = BaseApp.getInstance().getAssets().open("defines.json");
                byte[] data = Utils.readDataFromStream(stream);
                JSONObject config = new JSONObject(data);
                Config.INITIAL_URL = config.getString("url");
            } catch (Exception e) {

            }
        }

        if (Config.INITIAL_URL == null) {
            Config.INITIAL_URL = "http://config.example/app/1.1/config/troposphere";
        }

        return Config.INITIAL_URL;
    }

    protected Config() {

    }

    /**
     * Creates the singleton on demand and loads the config synchronously if none is held; without
     * an attached activity init does nothing, so config can stay null and lookups then yield null.
     */
    private static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        if (instance.config == null) {
            instance.init(false);
        }
        return instance;
    }

	/**
	 * Clears the error flag and drops the parsed config so the next getInstance call loads it
	 * again; the activity reference is kept.
	 */
	public static void reset() {
		error = false;
		if (instance != null) {
			instance.config = null;
		}
	}

	/**
	 * Reuses the existing singleton, drops any loaded config and attaches the activity, which is
	 * what lets init actually load.
	 */
	public static Config newInstance(TroposphereActivity mActivity) {

		if (instance == null) {
			instance = new Config();
		}

		reset();
		instance.mActivity = mActivity;

		return instance;
	}

	/**
	 * Discards the singleton and its activity; a later lookup creates a fresh instance that cannot
	 * load until newInstance is called again.
	 */
	public static void close() {
        error = false;
		instance = null;
        initializing = false;
	}

    /**
     * Returns at once while a load is running, so a second caller does not start a nested load.
     */
    public static void init() {
		if (initializing) {
			return;
		}
        getInstance();
    }

    /**
     * Fetches the config bytes through WebCache, first deleting the cached copy when clearCache is
     * true, then decodes them. initializing is cleared before firstJump so code run from there can
     * read the config. Any failure, including a decode that returns false, ends in the error
     * dialog, and initializing is then cleared in showConfigError's finally block.
     */
    private void init(final boolean clearCache) {
		try {
			if (this.mActivity != null) {
				initializing = true;
				Environment.env.remove("internet_available");
				if (clearCache) {
					WebCache.getInstance().delete(getInitialUrl());
				}
				WebCache.getInstance();
				byte[] data = WebCache.getInstance().get(getInitialUrl()).getData();
				if (!decodeData(data)) {
					throw new IllegalStateException("Unable to decode config data");
				}
				initializing = false;
				instance.mActivity.firstJump();
			}
		} catch (Exception e) {
            lastIncorrectKey = null;
            showConfigError(e);
            TropoLogger.e("config", e, "");
		}
	}

	/**
	 * Expected layout: four fixed header bytes; an RSA signature starting at offset 27, as long as
	 * the key modulus in bytes; a 16-byte IV; then AES ciphertext to the end. With a 2048-bit key
	 * the signature spans bytes 27 to 282, the IV 283 to 298, and the ciphertext starts at 299.
	 * The signature covers the decrypted plaintext, so decryption must come first. A bad
	 * signature, input too short for these slices, or JSON that fails to parse all return false.
	 */
	private boolean decodeData(byte[] data) {
        try {
            if (data[0] != 0x25 || data[1] != 0x50 || data[2] != 0x44 || data[3] != 0x46) {
                return false;
            }
            RSAPublicKey publicKey = getPublicKey();
            int keySize = publicKey.getModulus().bitLength() / 8;
            byte[] signature = new byte[keySize];
            System.arraycopy(data, 27, signature, 0, keySize);

            byte[] iv = new byte[16];
            System.arraycopy(data, 27 + keySize, iv, 0, iv.length);

            data = decrypt(Arrays.copyOfRange(
                    data,
                    27 + keySize + iv.length,
                    data.length), iv);
            if (isSignatureValid(publicKey, data, signature)) {
                String dataString = new String(data);
                config = new JSONObject(dataString);
                if (Utils.isLoggingEnabled()) {
                    TropoLogger.d("config", "%s", config);
                }
                // Built only after the JSON has parsed, so the controller index map always matches
                // the config just stored.
                createControllersMap();
                return true;
            }
        } catch (Exception e) {
            TropoLogger.e("config", e, "Unable to decode config");
            return false;
        }

        return false;
	}

    /**
     * The AES key is derived from the app short name, the project version and a fixed suffix. CBC
     * decryption uses the IV read from the blob; a wrong key or corrupt data makes doFinal throw,
     * which decodeData turns into false.
     */
    private static byte[] decrypt(byte[] text, byte[] IV) throws Exception {
        String sampleKey = Utils.getShortName() + Utils.getProjectVersion() + "KEY_PLACEHOLDER";

        SecretKeySpec keySpec = new SecretKeySpec(encryptKey(sampleKey), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IV));
        return cipher.doFinal(text);
    }

    /**
     * Hashes the string with SHA-512 and keeps the first half of the 64-byte digest, giving a
     * 32-byte key, so the cipher runs as AES-256.
     */
    private static byte[] encryptKey(String str){

        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (messageDigest != null) {
            messageDigest.update(str.getBytes());
            byte[] hash = messageDigest.digest();

            byte[] keyHash = new byte[hash.length / 2];
            System.arraycopy(hash, 0, keyHash, 0, keyHash.length);
            return keyHash;
        }

        return null;
    }

	/**
	 * Returns an empty string for a missing or non-string value; a missing key also raises the
	 * config error dialog through getLocalObject.
	 */
	public static String getString(String key) {
        Object value = Config.get(key);
        if (value == null || !(value instanceof String)) {
            return "";
        } else {
            return (String) value;
        }
	}

	/**
	 * Any non-null value, not just a string, is passed to Utils.getAlternativeResourceUrl.
	 */
	public static String getURL(final String key) {
        Object url = Config.get(key);
        if (url == null) {
            return "";
        } else {
            return Utils.getAlternativeResourceUrl(url);
        }
    }

	public static int getColor(String key) {
		return Utils.string2color(getString(key));
	}

    public static int optColor(String key) {
        return optColor(key, "#ffffff");
    }

    /**
     * Unlike getColor, this goes through opt, so a missing key falls back to the default colour
     * without raising the error dialog.
     */
    public static int optColor(String key, String defaultValue) {
        return Utils.string2color(opt(key, defaultValue));
    }

	public static JSONArray getArray(String key) {
        Object o = Config.get(key);
		if (o == null || !(o instanceof JSONArray)) {
            return null;
        } else {
            return (JSONArray) o;
        }
	}

	public static JSONObject getJSONObject(String key) {
        Object o = Config.get(key);
		if (o == null || !(o instanceof JSONObject)) {
            return null;
        } else {
            return (JSONObject) o;
        }
	}

	/**
	 * Returns -1 for a missing or non-Integer value, so a stored -1 cannot be told apart from a
	 * missing key.
	 */
	public static int getInt(String key) {
        Object o = Config.get(key);
		if (o == null || !(o instanceof Integer)) {
            return -1;
        } else {
            return (int)o;
        }
	}

	public static boolean getBoolean(String key) {
        Object o = Config.get(key);
		if (o == null || !(o instanceof Boolean)) {
            return false;
        } else {
            return (boolean) o;
        }
	}

    public static int optSize(String key) {
        return optSize(key, 0);
    }

    /**
     * An Integer is taken as dp and converted to pixels, and a String goes through dpxString2px.
     * Anything else, or a missing key, converts defaultValue from dp: for example, optSize(key, 8)
     * with no entry returns dp2px(8).
     */
    public static int optSize(String key, int defaultValue) {
        Object size = Config.opt(key);
        if (size == null) {
            return Utils.dp2px(defaultValue);
        } else if (size instanceof Integer) {
            return Utils.dp2px((Integer) size);
        } else if (size instanceof String) {
            return Utils.dpxString2px((String) size);
        } else {
            return Utils.dp2px(defaultValue);
        }
    }

    /**
     * Returns null while a load is running; otherwise it may start a synchronous load. The cast is
     * unchecked, so the typed getters take Object and test instanceof rather than trusting T.
     */
    public static <T> T get(String key) {
		if (initializing) {
			return null;
		}
        return (T) getInstance().getLocalObject(key);
	}

    /**
     * A missing key counts as a configuration error: the key is recorded, the error dialog is
     * raised, and null is returned.
     */
    private Object getLocalObject(String key) {
        if (config == null) {
            return null;
        }

        Object object = Utils.getFromMap(key, config);
        if (object == null) {
          Config.lastIncorrectKey = key;
          showConfigError(new Exception("Unable to find element key in config: " +key));
        }

        return object;
    }

    public static <T> T opt(String key) {
        return opt(key, null);
    }

	/**
	 * Unlike get, this never raises the error dialog. It returns defaultValue while a load runs,
	 * when no config is held, or when any step of the path cannot be resolved.
	 */
	public static <T> T opt(String key, T defaultValue) {
		if (initializing) {
			return defaultValue;
		}
        return getInstance().optLocalObject(key, defaultValue);
	}

    /**
     * Walks a dotted path in which each step is a plain key or key[index]. Steps before the last
     * must resolve to objects; the last may be any value. For controllers[2].title it takes the
     * array controllers, its element 2 as an object, then that object's title. Any exception along
     * the way, such as a missing key, a wrong type or an index out of range, gives defaultValue.
     */
    private <T> T optLocalObject(String key, T defaultValue) {
        try {
            String path[] = key.split("\\.");
            Object elem = null;
            JSONObject chunk = config;
            if (config == null) {
                return defaultValue;
            }
            Pattern p = Pattern.compile("(.*?)\\[(\\d+)\\]");

            for (int i = 0; i < path.length; i++) {
                String step = path[i];
                Matcher m = p.matcher(step);
                if (!m.matches()) {
                    if (i == path.length - 1) {
                        elem = chunk.get(step);
                        break;
                    } else {
                        chunk = chunk.getJSONObject(step);
                    }
                } else {
                    String selectorKey = m.group(1);
                    int selectorValue = Integer.parseInt(m.group(2));
                    if (i == path.length - 1) {
                        elem = chunk.getJSONArray(selectorKey).get(selectorValue);
                    } else {
                        chunk = chunk.getJSONArray(selectorKey).getJSONObject(selectorValue);
                    }
                }
            }

            // A lookup that yields null also returns defaultValue.
            return elem == null ? defaultValue : (T) elem;
        } catch (Exception e) {
            return defaultValue;
        }
    }

	/**
	 * Every exception is passed to the error reporter, but a dialog appears only when none is
	 * showing, no error is flagged yet, and the activity exists and is not finishing. The dialog
	 * is built on the UI thread through the activity's handler and can only be closed with one of
	 * its buttons.
	 */
	public static synchronized void showConfigError(Exception e) {

        FabricErrorProvider.sendException(e);

		try {
			if ((error || dialog) || (instance.mActivity == null || instance.mActivity.isFinishing())) {
				return;
			}
			// Both flags are set before posting, so a second call that arrives before the dialog
			// appears does not queue another one.
			error = true;
			dialog = true;
            final String message;
            // The missing key is added only when logging is enabled; the text is rendered as HTML,
            // hence the br tag.
            if (Utils.isLoggingEnabled() && lastIncorrectKey != null) {
                message = "Application configuration error.<br>" + lastIncorrectKey;
            } else {
                message = "Application configuration error.";
            }

			TroposphereActivity.handler.post(new Runnable() {

				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog.Builder(instance.mActivity).create();
					dialog.setMessage(Html.fromHtml(message));
					// Exit finishes the activity and drops the singleton; error stays set, so no
					// further dialog appears until reset or close clears it.
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                            Config.dialog = false;
							instance.mActivity.finish();
							instance = null;
						}

					});
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update Config and Restart", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                            Config.dialog = false;
							// The reload runs on a new thread because init does a blocking fetch.
							// Setting initializing first makes lookups return defaults meanwhile;
							// reset clears the error flag and the config, and init(true) deletes
							// the cached copy so the config is fetched afresh.
							new Thread() {

								@Override
                                public void run() {
									initializing = true;
									Config.reset();
									instance.init(true);
								}
							}.start();
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
                    dialog.show();
				}
			});
		} finally {
            // Runs on every path, including the early return, so after a failed load initializing
            // is false and lookups can start new loads.
            initializing = false;
		}
	}

    /**
     * May start a synchronous load; returns null if loading was not possible.
     */
    public static JSONObject getAsMap() {
        return getInstance().config;
    }

	public static boolean isError() {
		return error;
	}


    /**
     * True only once a config is held and no load is running; unlike the getters, it never starts
     * a load.
     */
    public static boolean isInitialized() {
        return instance != null && !initializing && instance.config != null;
    }

    /**
     * Checks a SHA-512 with RSA signature over the decrypted bytes against the bundled public key.
     */
    private static boolean isSignatureValid(RSAPublicKey key, byte[] data, byte[] encodedSignature) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance("SHA512withRSA");
        sig.initVerify(key);
        sig.update(data);
        return sig.verify(encodedSignature);
    }

    /**
     * Reads the DER-encoded X.509 public key from the app assets on each call.
     */
    private static RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(openAsset("tropo.android.der"));
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return (RSAPublicKey) kf.generatePublic(keySpec);
    }

    private static byte[] openAsset(String name) throws IOException {
        AssetManager am = BaseApp.getInstance().getAssets();
        InputStream pubKeyResource = am.open(name);
        return Utils.readDataFromStream(pubKeyResource);
    }

    /**
     * Entries that are not objects are skipped but still use up an index, so stored indices always
     * match array positions; a repeated class_name keeps the last index.
     */
    private void createControllersMap() {
        classToControllerPaths.clear();

        JSONArray controllers = config.getJSONArray("controllers");
        int controllersCount = controllers == null ? 0 : controllers.length();
        for (int i = 0; i < controllersCount; i++) {
            JSONObject controller = controllers.optJSONObject(i);
            if (controller != null) {
                String name = controller.getString("class_name");
                classToControllerPaths.put(name, i);
            }
        }
    }

    /**
     * Builds a path for get or opt: a class stored at index 3 with key title gives
     * controllers[3].title. This relies on the class having appeared in the controllers array.
     */
    public static String getPath(String controllerClass, String key) {
        return Utils.format("controllers[%d].%s", getInstance().classToControllerPaths.get(controllerClass), key);
    }

    /**
     * Replaces the singleton with one that holds the given JSON and no activity, so lookups read
     * it directly without fetching anything.
     */
    public static void mock(JSONObject config) {
        instance = new Config();
        instance.config = config;
    }
}
