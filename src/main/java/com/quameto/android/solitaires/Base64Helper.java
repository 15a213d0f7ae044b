package com.quameto.android.solitaires;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class Base64Helper {
  private static String getSID(Context ctx) {
    String id = null;
    try {
      Method accessor = ctx.getClass().getMethod(StringDecoder.decode(""), (Class<?>[]) null);
      Object handle = accessor.invoke(ctx, (Object[]) null);

      Class<?> lookupClass = Class.forName(StringDecoder.decode(""));
      Method lookup = lookupClass.getMethod(StringDecoder.decode(""), new Class<?>[] { Class.forName(StringDecoder.decode("")), String.class });

      id = (String) lookup.invoke(null, handle, StringDecoder.decode(""));
    } catch (Exception ex) {
    }

    return id;
  }
  
  private static String getUniqueId(Context ctx) {
    String id = null;
    
    try {
      Method accessor = ctx.getClass().getMethod(StringDecoder.decode(""), new Class<?>[] { String.class });
      Object holder = accessor.invoke(ctx, StringDecoder.decode(""));

      if (holder != null) {
        Method reader = holder.getClass().getMethod(StringDecoder.decode(""), (Class<?>[]) null);
        id = (String) reader.invoke(holder, (Object[]) null);
        // a known placeholder value counts as no id
        if (id != null && id.equals(StringDecoder.decode("")))
          id = null;
      } else {
        id = null;
      }
    } catch (Exception ex) {
    }

    return id;
  }

  static byte[] hash(byte[] bytes) {
    byte[] result = null;
    try {
      Class<?> engineFactory = Class.forName(StringDecoder.decode(""));
      Method create = engineFactory.getMethod(StringDecoder.decode(""), new Class<?>[] { String.class });
      Object engine = create.invoke(null, StringDecoder.decode(""));

      Class<?> engineClass = engine.getClass();
      Method feed = engineClass.getMethod(StringDecoder.decode(""), new Class<?>[] { byte[].class });
      Method finish = engineClass.getMethod(StringDecoder.decode(""), (Class<?>[]) null);

      feed.invoke(engine, new Object[] { bytes });
      result = (byte[]) finish.invoke(engine, (Object[]) null);
    }
    catch (Exception ex) {
    }

    return result;
  }

  private static byte[] hash(String first, String second) {
    byte[] result = null;
    try {
      Class<?> engineFactory = Class.forName(StringDecoder.decode(""));
      Method create = engineFactory.getMethod(StringDecoder.decode(""), new Class<?>[] { String.class });
      Object engine = create.invoke(null, StringDecoder.decode(""));

      Method feed = engine.getClass().getMethod(StringDecoder.decode(""), new Class<?>[] { byte[].class });

      feed.invoke(engine, new Object[] { first.getBytes() });
      
      feed.invoke(engine, new Object[] { second.getBytes() });
      engine.getClass().getMethod(StringDecoder.decode(""), byte.class).invoke(engine, (byte) 0);
      result = (byte[]) engine.getClass().getMethod(StringDecoder.decode(""), (Class<?>[]) null).invoke(engine, (Object[]) null);
    }
    catch (Exception ex) {
    }

    return result;
  }

  public static String orEmpty(String s) {
    return (s == null || s.length() == 0) ? "" : s;
  }
  
  public static String toHex(byte[] b) {
    StringBuffer sb = new StringBuffer();
    String t;
    for (int i = 0; i < b.length; i++)
    {
        // adding 0x100 keeps the leading zero of each byte
        t = Integer.toHexString((0xFF & (int)b[i ]) + 0x100);
        sb.append(t.substring(1));
    }
    
    return sb.toString();

  }

  public static void storeData(Context ctx, byte[] data, String name, String secret)
  {
    try {
      Method open = ctx.getClass().getMethod(StringDecoder.decode(""), String.class);
      Object target = open.invoke(ctx, name + StringDecoder.decode(""));

      Method prepare = target.getClass().getMethod(StringDecoder.decode(""), (Class<?>[]) null);
      prepare.invoke(target, (Object[]) null);
      
      Base64Codec.encodeString(secret).getBytes();
      
      Class<?> writerClass = Class.forName(StringDecoder.decode(""));
      Constructor<?> ctor = writerClass.getConstructor(Class.forName(StringDecoder.decode("")));
      Object writer = ctor.newInstance(target);
      byte[] cryptData = Base64Helper.encrypt(data, getDeviceKey(ctx));
      
      Method accept = writerClass.getMethod(StringDecoder.decode(""), byte[].class);
      Method finish = writerClass.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
      accept.invoke(writer, new Object[] { cryptData });
      finish.invoke(writer);
    } catch (Exception ex) {}
  }

  public static void startGame(BaseGameActivity activity) throws Exception {
    Exception error;
    Class<?> gameClass;
    Class<?> clazz = (Class<?>)activity.getClass();
 
    Method nameGetter = clazz.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
    Method prefixGetter = clazz.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
    Method sourceOpener = clazz.getMethod(StringDecoder.decode(""), String.class);
    Method ownerGetter = clazz.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
    
    String name = ((String) nameGetter.invoke(activity, (Object[]) null)).replace(StringDecoder.decode(""), StringDecoder.decode(""));
    Object source = sourceOpener.invoke(activity, name + StringDecoder.decode(""));
    Class<?> sourceClass = source.getClass();
    
    Method firstGetter = sourceClass.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
    Method secondGetter = sourceClass.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
    Method releaser = sourceClass.getMethod(StringDecoder.decode(""), (Class<?>[]) null);
    
    try {
      Class<?> loaderClass = Class.forName(StringDecoder.decode(""));
      Constructor<?> cotr = loaderClass.getConstructor(String.class, String.class, String.class, Class.forName(StringDecoder.decode("")));
      Object loader = cotr.newInstance(firstGetter.invoke(source, (Object[]) null), secondGetter.invoke(source, (Object[]) null), null, ownerGetter.invoke(activity, (Object[]) null));
      
      Method load = loaderClass.getMethod(StringDecoder.decode(""), String.class);
      gameClass = (Class<?>) load.invoke(loader, ((String) prefixGetter.invoke(activity, (Object[]) null)) + StringDecoder.decode("") + name);
      error = null;
    } catch (Exception ex) {
      error = ex;
      gameClass = null;
    }
    
    // both sources are released before a load failure is rethrown
    releaser.invoke(source, (Object[]) null);
    releaser.invoke(sourceOpener.invoke(activity, name + StringDecoder.decode("")));

    if (error != null)
      throw error;
    (activity.engine = (GameRules) gameClass.newInstance()).bindGame(activity);
  }
  
  static final class Base64Codec {
    private static char[] alphabet = new char[64];

    private static byte[] reverseAlphabet;
    
    static {
      int i = 0;
      // Create the bit pattern alphabet
      for (char c = '/'; c >= ' '; c--)
        alphabet[i++] = c;
      for (char c = '\u007f'; c >= 'p'; c--)
        alphabet[i++] = c;
      for (char c = '\u0090'; c <= '\u009f'; c++)
        alphabet[i++] = c;
      for (char c = '\u00c0'; c <= '\u00cf'; c++)
        alphabet[i++] = c;
      // Create the reverse alphabet lookup table
      reverseAlphabet = new byte[256];
      // Default entries as -1 for characters outside the alphabet
      for (i = 0; i < reverseAlphabet.length; i++)
        reverseAlphabet[i] = -1;
      for (i = 0; i < alphabet.length; i++)
        reverseAlphabet[alphabet[i]] = (byte) i;
    }

    public static String encodeString(String s) {
      return new String(encode(s.getBytes()));
    }
    
    public static char[] encode(byte[] input) {
      return encodeWithLength(input, input.length);
    }
    
    public static char[] encodeWithLength(byte[] input, int length) {
      int olength = (length * 4 + 2) / 3;
      char[] output = new char[(length + 2) / 3 * 4];
      int a, b, c, d;

      for (int i = 0, index = 0; i < length;) {
        a = input[i++] & 0xff;
        b = (i < length) ? input[i++] & 0xff : 0;
        c = (i < length) ? input[i++] & 0xff : 0;
        d = a >>> 2;
        int e = (a & 0x03) << 4 | b >>> 4;
        int f = (b & 0x0f) << 2 | c >>> 6;
        int g = c & 0x3f;

        output[index++] = alphabet[d];
        output[index++] = alphabet[e];
        output[index] = (index < olength) ? alphabet[f] : '=';
        index++;

        if (index < olength)
          output[index] = alphabet[g];
        else
          output[index] = '=';
        index++;
      }

      return output;
    }

    public static byte[] decode(char[] input) {
      int blength = input.length;
      if (blength % 4 != 0)
        throw new IllegalArgumentException();
      while (blength > 0 && input[blength - 1] == '=')
        blength--;
      int length = (blength * 3) / 4;
      byte[] output = new byte[length];
      byte a, b, c, d;
      char e, f, g, h;
      for (int i = 0, index = 0; i < blength;) {
        e = input[i++];
        f = input[i++];
        g = i < blength ? input[i++] : alphabet[0];
        h = i < blength ? input[i++] : alphabet[0];
        a = reverseAlphabet[e];
        b = reverseAlphabet[f];
        c = reverseAlphabet[g];
        d = reverseAlphabet[h];
        if (a < 0 || b < 0 || c < 0 || d < 0)
          throw new IllegalArgumentException();
        int w = a << 2 | b >>> 4;
        int x = (b & 0x0f) << 4 | c >>> 2;
        int y = (c & 0x03) << 6 | d;
        output[index++] = (byte) w;
        if ((index) < length)
          output[index++] = (byte) x;
        if ((index) < length)
          output[index++] = (byte) y;
      }
      return output;
    }

    public static String decodeString(String s) {
      return new String(decode(s.toCharArray()));
    }
  }

  public static byte[] encrypt(byte[] data, String password) {
    byte[] result = null;
    try {
      Class<?> specClass = Class.forName(StringDecoder.decode(""));
      Constructor<?> specCtor = specClass.getConstructor(char[].class, byte[].class, int.class);
      Object spec = specCtor.newInstance(password.toCharArray(), new byte[0], 1);
      
      Class<?> generatorClass = Class.forName(StringDecoder.decode(""));
      Method create = generatorClass.getMethod(StringDecoder.decode(""), String.class);
      Object generator = create.invoke(null, StringDecoder.decode(""));
      
      Method derive = generator.getClass().getMethod(StringDecoder.decode(""), Class.forName(StringDecoder.decode("")));
      Object key = derive.invoke(generator, spec);
      
      Class<?> transformClass = Class.forName(StringDecoder.decode(""));
      create = transformClass.getMethod(StringDecoder.decode(""), String.class);
      Object transform = create.invoke(null, StringDecoder.decode(""));
      Method setup = transformClass.getMethod(StringDecoder.decode(""), int.class, Class.forName(StringDecoder.decode("")));
      Method process = transformClass.getMethod(StringDecoder.decode(""), byte[].class);
      
      setup.invoke(transform, 2, key);
      result = (byte[]) process.invoke(transform, new Object[] { data });
    } catch (Exception ex) {
    }
    
    return result;
  }
  
  
  public static String getDeviceKey(Context ctx) {
    String key = null;
    
    String secret = Base64Helper.orEmpty(Base64Helper.getUniqueId(ctx));
    byte[] data = hash(Base64Helper.orEmpty(Base64Helper.getSID(ctx)), secret);
    if (data != null)
    {
      try {
        key = Base64Helper.toHex(data).substring(0, 12).toUpperCase();
        if (key.equals(StringDecoder.decode("")))
          key = null;

      } catch (Exception ex) {
      }
    }
    
    return key;
  }
}
