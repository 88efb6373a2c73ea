/*
 * Turns a command template string into a fixed byte layout, then fills that layout to build
 * command bytes for the controller. parseTemplate must run first. It keeps the template's literal
 * bytes in mTemplate and records where each %-placeholder's field sits and how many bytes it
 * takes. buildPayload and buildPayloadFromTarget size a new array from those parameters, copy the
 * literal bytes to its front, and write the count, offset, page and value fields at the recorded
 * offsets.
 */
package com.elleren.protocol;

import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.ecu.ReferenceTable;
import com.elleren.util.DataUtils;
import com.elleren.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandFormat
{
	/**
	 * Set by parseTemplate; true when the unescaped command is not empty.
	 */
	private boolean mIsSupported = false;

	/**
	 * Literal bytes of the template in order, with every placeholder removed.
	 */
	private byte[] mTemplate;

	private String command;

	/**
	 * Each parameter keeps size 0 and offset -1 until parseTemplate finds its placeholder, and
	 * size 0 makes both build methods skip that field.
	 */
	private final Parameter mOffset = new Parameter();

	private final Parameter mCount = new Parameter();

	/**
	 * The value size is per element: a build with size n reserves mValue.mSize * n bytes.
	 */
	private Parameter mValue = new Parameter();

	private final Parameter mPageId = new Parameter();

	private final Parameter mPageNum = new Parameter();

	/**
	 * The last array returned by a build method; only toString reads it.
	 */
	private byte[] formattedCommand;


	public byte[] buildPayload(byte[] srcBuffer, int size, Page page, int offset, Controller dataListener) 
	{
		// For example, template "w%2o%2c%v" gives mTemplate {'w'}, with offset at 1 (2 bytes),
		// count at 3 (2 bytes) and value at 5 (1 byte); size 4 then gives 1 + 4 + 2 + 2 = 9 bytes.
		int commandSize = mTemplate.length + mValue.mSize * size + mCount.mSize + mOffset.mSize + mPageId.mSize + mPageNum.mSize;

		byte[] data = new byte[commandSize];

		System.arraycopy(mTemplate, 0, data, 0, mTemplate.length);

		if (mCount.mSize > 0)
		{
			DataUtils.writeInt(size, data, mCount.mOffset, mCount.mSize, dataListener);
		}

		if (mOffset.mSize > 0)
		{
			DataUtils.writeInt(offset, data, mOffset.mOffset, mOffset.mSize, dataListener);
		}

		if (mPageId.mSize > 0)
		{
			// Writes one byte per character of the page identifier, so the identifier needs at
			// least mPageId.mSize characters or charAt throws.
			for (int i = 0; i < mPageId.mSize; i++)
				data[mPageId.mOffset + i] = (byte) page.getPageIdentifier().charAt(i);
		}

		if (mPageNum.mSize > 0)
		{
			// The page number is the page's index among the controller's pages
			DataUtils.writeInt(Arrays.asList(dataListener.getPages()).indexOf(page), data, mPageNum.mOffset, mPageNum.mSize, dataListener);
		}

		// Value bytes come from srcBuffer at the same offset that was written into the offset
		// field, so srcBuffer is indexed by page offset.
		if (mValue.mSize > 0 && size * mValue.mSize >= 0)
		{
			System.arraycopy(srcBuffer, offset, data, mValue.mOffset, size * mValue.mSize);
		}


		formattedCommand = data;
		return data;
	}

    /**
     * Uses the same layout as buildPayload, but the page-id field gets the table's active key
     * parsed as a number, and nothing is written for the page number, so any page-number bytes
     * stay zero. A non-numeric key makes Integer.parseInt throw NumberFormatException.
     */
    public byte[] buildPayloadFromTarget(byte[] payload, int size, ReferenceTable table, int offset, Controller dataListener)
    {
        int dataSize = mTemplate.length + mCount.mSize + mOffset.mSize + mPageId.mSize + mPageNum.mSize;

        byte[] data = new byte[dataSize + mValue.mSize * size];

        System.arraycopy(mTemplate, 0, data, 0, mTemplate.length);

        if (mCount.mSize > 0)
        {
            DataUtils.writeInt(size, data, mCount.mOffset, mCount.mSize, dataListener);
        }

        if (mOffset.mSize > 0)
        {
            DataUtils.writeInt(offset, data, mOffset.mOffset, mOffset.mSize, dataListener);
        }

        if (mPageId.mSize > 0)
        {
            DataUtils.writeInt(Integer.parseInt(table.getActiveKey()), data, mPageId.mOffset, mPageId.mSize, dataListener);
        }

        if (mValue.mSize > 0 && size * mValue.mSize >= 0)
        {
            System.arraycopy(payload, offset, data, mValue.mOffset, size * mValue.mSize);
        }

        formattedCommand = data;

        return data;
    }


    public String getCommand()
	{
		return command;
	}


	public Parameter getValueParam()
	{
		return mValue;
	}


	public boolean isSupported()
	{
		return mIsSupported;
	}


	public void parseTemplate(String command) 
	{
		List<Byte> data = new ArrayList<Byte>();
		// Unescaping comes first, so getCommand and the support check both see the unescaped text.
		command = StringUtils.unescape(command);
		this.command = command;

		byte[] bytes;

		try
		{
			// ISO-8859-1 maps each char to one byte, so byte positions match char positions; the
			// catch would only leave an empty template.
			bytes = command.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e1)
		{
			bytes = new byte[0];
		}

		for (int i = 0, dataPos = 0; i < bytes.length; i++)
		{
			Parameter parameter = null;

			// A '%' as the very last byte is kept as a literal.
			if (bytes[i] == '%' && i < (bytes.length - 1))
			{
				// Entering this loop will set the i index to your bigger digit offset...
				i++;
				byte number = bytes[i];
				int parameterSize = 0;

				// Got a digit and we're not overflowing..
				while (((number >= '0') && (number <= '9')) && (i < bytes.length))
				{
					// Got another digit..
					parameterSize = 10 * parameterSize + (number - '0');

					// We hit the end of the array...
					if (i == (bytes.length - 1))
						break;

					// Increment
					number = bytes[++i];
				}

				// If the parameter size didn't change default to size of 1
				if (parameterSize == 0)
				{
					parameterSize = 1;
				}

				// The character after the digits selects the parameter
				switch (bytes[i])
				{
				case 'v':
					parameter = mValue;
					break;
				case 'c':
					parameter = mCount;
					break;
				case 'o':
					parameter = mOffset;
					break;
				case 'p':
					parameter = mPageNum;
					break;
				case 'i':
					parameter = mPageId;
					break;
				}
				// A letter other than v, c, o, p or i leaves parameter null, so that placeholder
				// adds nothing to the template or to dataPos. After "%12v" the index rests on the
				// 'v' with size 12, and the outer i++ steps past it.
				if (parameter != null)
				{
					parameter.setOffset(dataPos);
					parameter.setSize(parameterSize);
					// dataPos counts literal and parameter bytes alike, so each offset is the
					// field's place in the finished command, while mTemplate holds literals only.
					dataPos += parameterSize;
				}
			} else
			{
				// literal template byte
				data.add(bytes[i]);
				dataPos++;
			}
		}

		mTemplate = new byte[data.size()];

		for (int i = 0; i < mTemplate.length; i++)
		{
			mTemplate[i] = data.get(i);
		}

		mIsSupported = command.length() > 0;
	}


	@Override
    public String toString()
	{
		return "CommandFormat [mIsSupported=" + mIsSupported + ", mTemplate=" + Arrays.toString(mTemplate) + ", mOffset=" + mOffset + ", mCount="
				+ mCount + ", mValue=" + mValue + ", mPageId=" + mPageId + ", mPageNum=" + mPageNum + ", formattedCommand="
				+ Arrays.toString(formattedCommand) + "]";
	}


	/**
	 * Size and position of one field in a built command; CommandSender reads getSize to learn how
	 * many bytes a value field holds.
	 */
	public static class Parameter
	{

		private int mSize = 0;

		private int mOffset = -1;


		public int getSize()
		{
			return mSize;
		}


		public void setOffset(int dataPos)
		{
			mOffset = dataPos;
		}


		public void setSize(int parameterSize)
		{
			mSize = parameterSize;
		}


		@Override
        public String toString()
		{
			return "Parameter [mSize=" + mSize + ", mOffset=" + mOffset + "]";
		}
	}
}
