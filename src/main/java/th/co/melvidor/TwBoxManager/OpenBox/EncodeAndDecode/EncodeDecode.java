package th.co.melvidor.TwBoxManager.OpenBox.EncodeAndDecode;

import android.util.Log;

public class EncodeDecode {

    // XORs data_Encode[start .. Block_size) in place with the key derived from UserID
    public static byte[] EncriptAndDecript(byte[] data_Encode, short UserID,int start,int Block_size) {
        byte[] key = Genkey(UserID);

        for(int i=start; i<Block_size; i++)
        {

            if(i<data_Encode.length) {
                data_Encode[i] = (byte) ((key[i - start]) ^ (data_Encode[i]));
                Log.d("Decode", " "+Integer.toHexString(data_Encode[i] & 0xFF).toUpperCase());
            }
        }

        return data_Encode;
    }

    static byte[] Genkey(short UserID)
    {
        byte[] KeyXor = new byte[20];
        // Key table: 16 rows of 20 bytes, one row per bit of UserID (placeholder values)
        int[] MapKey =  new int[16 * 20];

        // Zero the key buffer
        for(int i=0;i<=19;i++)
        {
            KeyXor[i] = 0x0;
        }

        // Each set bit of UserID XORs its row of the table into the key
        for(int i=0;i<16;i++)
        {
            if(((UserID >> i) & 0x1)==1) {
                for (int j = 0; j < 20; j++) {
                    KeyXor[j] = (byte)(KeyXor[j] ^ MapKey[(20*i) + j ]);

                }
            }
        }

        return KeyXor;

    }







}
