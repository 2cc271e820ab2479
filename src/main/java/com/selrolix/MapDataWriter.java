package com.selrolix;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

final class MapDataWriter
{
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(buffer);
    private long byteCount = 0;
    private boolean finished = false;
    
    final synchronized void writeCoordinate(double lon, double lat, double altitude, int time)
    {
        DataOutputStream dstemp = out;
        try
        {
            dstemp.writeByte(20);
            dstemp.writeInt(time);
            dstemp.writeInt((int) (lat * 1e7));
            dstemp.writeInt((int) (lon * 1e7));
            dstemp.writeFloat((float) altitude);
            byteCount += 17;
        } catch (Exception e)
        {
        }
    }

    final synchronized void writeVector(float x, float y, float z, float norm, int time)
    {
        DataOutputStream dstemp = out;
        try
        {
            dstemp.writeByte(17);
            dstemp.writeInt(time);
            dstemp.writeFloat(x);
            dstemp.writeFloat(y);
            dstemp.writeFloat(z);
            dstemp.writeFloat(norm);
            byteCount += 21;
        } catch (Exception e)
        {
        }
    }

    final synchronized void writeTypedSample(int type, int time, float[] values)
    {
        switch (type)
        {
            case 0: {
                try
                {
                    out.writeByte(type);
                    out.writeInt(time);
                    out.writeFloat(values[0]);
                    out.writeFloat(values[1]);
                    out.writeFloat(values[2]);
                    byteCount += 17;
                }
                catch (IOException e)
                {
                }
                
                break;
            }
            case 3: 
            case 4: 
            case 5: {

                try
                {
                    out.writeByte(type);
                    out.writeInt(time);
                    out.writeFloat(values[0]);
                    byteCount += 9;
                } catch (IOException e)
                {
                }
                
                break;
            }
            case 1: 
            case 2: {

                try
                {
                    out.writeByte(type);
                    out.writeInt(time);
                    out.writeFloat(values[0]);
                    out.writeFloat(values[1]);
                    out.writeFloat(values[2]);
                    byteCount += 17;
                }
                catch (IOException e)
                {
                }
                
                break;
            }
        } 

    }
    

    final synchronized void writeSensorFrame(int code, float[] values, int time)
    {
        DataOutputStream dstemp = out;
        try
        {
            dstemp.writeByte(15);
            dstemp.writeInt(time);
            dstemp.writeInt(code);
            for (float val : values)
            {
                dstemp.writeFloat(val);
            }
            byteCount += 37;
        } catch (Exception e)
        {

        }
    }

    final synchronized void writeTileLabels(int time, TileInfo[] tileInfos)
    {
        try
        {
            out.writeByte(10);
            out.writeInt(time);
            out.writeShort(tileInfos.length * 18 + 1);
            out.writeByte(5);
            for (TileInfo info : tileInfos)
            {
                out.write(info.getLabel().getBytes());
                out.writeByte(info.getType());
            }
            byteCount += (7 + tileInfos.length * 18 + 1);
        } catch (IOException e)
        {

        }
    }

    final synchronized void writeLocation(Location loc, int time)
    {
        DataOutputStream dstemp = out;
        try
        {
            dstemp.writeByte(12);
            dstemp.writeInt(time);
            dstemp.writeInt((int) (loc.getLatitude() * 1e7));
            dstemp.writeInt((int) (loc.getLongitude() * 1e7));
            dstemp.writeFloat((float) loc.getAltitude());
            dstemp.writeFloat(loc.getBearing());
            dstemp.writeFloat(loc.getSpeed());
            dstemp.writeFloat(loc.getAccuracy());
            byteCount += 29;
        } catch (Exception e)
        {
            
        }
    }

    final synchronized void writeCompressedTo(DataOutputStream resultStream) throws IOException
    {
        File tempFile = new File(SelrolixSdk.dataDir + "mapdata.tmp");
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(tempFile);
            GZIPOutputStream gos = new GZIPOutputStream(fos);
            DataOutputStream dstemp = new DataOutputStream(gos);

            int offset = 0;
            boolean done = false;
            int size = 0;

            byte[] bytes = buffer.toByteArray();

            do
            {
                int time = ((buffer.toByteArray()[offset + 1] & 0xFF) << 24) + ((buffer.toByteArray()[offset + 2] & 0xFF) << 16) + ((buffer.toByteArray()[offset + 3] & 0xFF) << 8) + (buffer.toByteArray()[offset + 4] & 0xFF);
                switch (bytes[offset])
                {
                    case -1: {

                        size = 1;
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 14:
                    case 20: {

                        size = 17;
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 17: {

                        size = 21;
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {

                        size = 9;
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 15: {

                        size = 37;
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 10: {

                        size = 7 + ((buffer.toByteArray()[offset + 5] & 0xFF) << 8) + (buffer.toByteArray()[offset + 6] & 0xFF);
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 11: {

                        size = 7 + ((buffer.toByteArray()[offset + 5] & 0xFF) << 8) + (buffer.toByteArray()[offset + 6] & 0xFF);
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 13: {

                        size = 7 + ((buffer.toByteArray()[offset + 5] & 0xFF) << 8) + (buffer.toByteArray()[offset + 6] & 0xFF);
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 12: {

                        size = 29;
                        gos.write(bytes, offset, size);
                        break;
                    }
                    case 21: {

                        int nameLength = ((buffer.toByteArray()[offset + 5] & 0xFF) << 8) + (buffer.toByteArray()[offset + 6] & 0xFF);
                        size = 7 + nameLength;
                        String filename = new String(Arrays.copyOfRange(bytes, offset + 7, offset + 7 + nameLength));
                        File inputFile = new File(SelrolixSdk.dataDir + filename);
                        if (inputFile.exists())
                        {
                            dstemp.writeByte(21);
                            dstemp.writeInt(time);
                            dstemp.writeInt((int) inputFile.length());
                            SelrolixSdk.writeFile(inputFile, dstemp);
                            inputFile.delete();
                        }
                        break;
                    }
                }
                offset += size;
                if (offset >= bytes.length)
                {
                    done = true;
                }
            } while (!done);
            dstemp.flush();
            gos.flush();
            dstemp.close();
            gos.close();
            resultStream.writeInt((int) tempFile.length());
            SelrolixSdk.writeFile(tempFile, resultStream);
            tempFile.delete();

        } catch (Exception e)
        {
            e.printStackTrace();
            if (fos != null)
                fos.close();
            tempFile.delete();
            throw new IOException(e);
        }
    }

    final synchronized void writeFileHeader(File file)
    {
        try
        {
            finished = true;
            out.writeByte(21);
            out.writeInt(SelrolixSdk.sensorLogger.getElapsed());
            String filename = file.getName();
            out.writeUTF(filename);
            byteCount += (7 + filename.length());
        } catch (Exception e)
        {
        }
    }

    final synchronized void writeText(String text, int time)
    {
        try
        {
            out.writeByte(13);
            out.writeInt(time);
            out.writeUTF(text);
            byteCount += (7 + text.length());
        } catch (Exception e)
        {

        }
    }

    public final boolean isFinished()
    {
        return finished;
    }

    final synchronized void writeTileBounds(int time, TileInfo[] tileInfos)
    {
        try
        {
            out.writeByte(10);
            out.writeInt(time);
            out.writeShort(tileInfos.length * 24 + 1);
            out.writeByte(13);
            for (TileInfo info : tileInfos)
            {
                out.write(info.getLabel().getBytes());
                out.writeByte(info.getType());
                out.write(ByteBuffer.allocate(4).putInt(info.getFirstValue()).array(), 1, 3);
                out.write(ByteBuffer.allocate(4).putInt(info.getSecondValue()).array(), 1, 3);
            }
            byteCount += (7 + tileInfos.length * 24 + 1);
        } catch (IOException e)
        {

        }
    }

    final synchronized byte[] toByteArray()
    {
        return buffer.toByteArray();
    }

    final synchronized void writeTileDetails(int time, TileInfo[] tileInfos)
    {
        try
        {
            out.writeByte(11);
            out.writeInt(time);
            out.writeShort(tileInfos.length * 41 + 1);
            out.writeByte(6);
            for (TileInfo info : tileInfos)
            {
                out.write(info.getLabel().getBytes());
                out.writeByte(info.getType());
            }
            byteCount += (7 + tileInfos.length * 41 + 1);
        } catch (IOException e)
        {

        }
    }

    final synchronized byte[] toGzipBytes()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(buffer.toByteArray());
            gos.flush();
            gos.close();
            bos.close();
            return bos.toByteArray();

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    final synchronized void close() {
        try 
        {
            out.close();
            buffer.close();
        } catch (IOException e)
        {
        }
    }
}
