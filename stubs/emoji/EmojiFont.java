package emoji;

import android.graphics.Typeface;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.nio.ByteBuffer;

/**
 * Stand-in for the emoji font that a device's font provider serves (no emoji font with emoji2's
 * metadata can be had here). It is an OpenType file with only a 'meta' table, whose 'Emji' entry is
 * the flatbuffer list of the emoji that EmojiCompat reads; it lists every code point of the blocks
 * U+1F300 to U+1F6FF and U+1F900 to U+1F9FF, drawn with the default typeface.
 */
public final class EmojiFont {
    private static final int[][] BLOCKS = {{0x1F300, 0x1F6FF}, {0x1F900, 0x1F9FF}};

    private EmojiFont() {
    }

    public static EmojiCompat.Config config() {
        return new EmojiCompat.Config(callback -> {
            try {
                callback.onLoaded(MetadataRepo.create(Typeface.DEFAULT, font()));
            } catch (Exception e) {
                callback.onFailed(e);
            }
        }) {
        };
    }

    private static ByteBuffer font() {
        FlatBufferBuilder builder = new FlatBufferBuilder(1 << 16);
        int count = 0;
        for (int[] block : BLOCKS) {
            count += block[1] - block[0] + 1;
        }
        int[] items = new int[count];
        int id = 0;
        for (int[] block : BLOCKS) {
            for (int codepoint = block[0]; codepoint <= block[1]; codepoint++, id++) {
                int codepoints = MetadataItem.createCodepointsVector(builder, new int[] {codepoint});
                items[id] = MetadataItem.createMetadataItem(builder, id + 1, true, (short) 23, (short) 1,
                        (short) 136, (short) 128, codepoints);
            }
        }
        int list = MetadataList.createListVector(builder, items);
        MetadataList.finishMetadataListBuffer(builder, MetadataList.createMetadataList(builder, 1, list, 0));
        byte[] meta = builder.sizedByteArray();

        // One table record after the offset table; the meta header and its one data map before the data.
        int metaOffset = 12 + 16;
        int metaLength = 16 + 12 + meta.length;
        ByteBuffer font = ByteBuffer.allocate(metaOffset + metaLength);
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        font.putInt(0x6d657461 /* meta */).putInt(0).putInt(metaOffset).putInt(metaLength);
        font.putInt(1).putInt(0).putInt(0).putInt(1);
        font.putInt(0x456d6a69 /* Emji */).putInt(16 + 12).putInt(meta.length);
        font.put(meta);
        font.flip();
        return font;
    }
}
