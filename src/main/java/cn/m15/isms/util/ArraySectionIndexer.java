package cn.m15.isms.util;

import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * 一个更实用的{@link SectionIndexer}实现. 与 {@link android.widget.AlphabetIndexer}
 * 的区别是, 其section是确定的, 和游标返回的条目个数无关.
 */
public final class ArraySectionIndexer implements SectionIndexer {
    /**
     * 标识每一个section. 长度等于section的个数.
     */
    private final String[] sections;

    /**
     * The starting position of each section. Given a section value s, positions[s] returns the smallest possible
     * value for positions in the data set.
     */
    private final int[] positions;

    private final int count;

    /**
     * @param sections
     *            序列的列表, 长度等于section的个数, 不能为{@code null}.
     * @param counts
     *            每个序列的数量, 长度必须等于sections的长度, 不能为{@code null}.
     *
     * @throws NullPointerException
     *             if {@code sections} or {@code counts} are null.
     * @throws IllegalArgumentException
     *             if {@code sections} or {@code counts} have different size.
     */
    public ArraySectionIndexer(String[] sections, int[] counts) {
        if (sections == null || counts == null) {
            throw new NullPointerException();
        }

        if (sections.length != counts.length) {
            throw new IllegalArgumentException("The sections and counts arrays must have the same length");
        }

        this.sections = sections;
        positions = new int[counts.length];

        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            if (this.sections[i] == null) {
                this.sections[i] = " ";
            } else if (!TextUtils.equals(this.sections[i], " ")) {
                this.sections[i] = this.sections[i].trim();
            }
            positions[i] = position;
            position += counts[i];
        }

        count = position;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        return (section < 0 || section >= sections.length) ? -1 : positions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= count) {
            return -1;
        }

        int index = Arrays.binarySearch(positions, position);
        // Empty sections share their start with the next one; the position is in the last of them.
        while (index >= 0 && index < positions.length - 1 && positions[index + 1] == position) {
            index++;
        }
        return index >= 0 ? index : -index - 2;
    }
}
