/*
 * Parses and builds a packet of payload type 6 that holds a result byte at offset 3 and a 16-byte
 * data block from offset 4. parse requires exactly PACKET_LENGTH bytes and sends every field
 * through the builder's setters, so each check below also applies to received packets. The built
 * packet takes the builder's array itself rather than a copy.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet6;

import java.util.Arrays;

public class Packet6 extends Packet {

   private static final int PAYLOAD_TYPE = 6;
   private static final int RESULT_INDEX = 3;
   private static final int DATA_OFFSET = 4;
   private static final int DATA_LENGTH = 16;

   private Packet6(Packet6Builder builder) {
      data = builder.data;
   }

   public static Packet6 parse(byte[] data) {
      Packet6Builder b6 = new Packet6Builder();
      if (data.length != PACKET_LENGTH) {
         throw new IllegalArgumentException("Invalid Length for Packet 6 ");
      }
      b6.setHeader(data[INDEX_HEADER]).setPayloadType(data[INDEX_PAYLOAD_TYPE]).setSubtype(data[INDEX_SUBTYPE])
              .setResult(data[RESULT_INDEX]).setData2(Arrays.copyOfRange(data, DATA_OFFSET, PACKET_LENGTH));
      return b6.build();
   }

   public byte[] getData2() {
      // Returns a copy of bytes 4 through 19, so changing the returned array leaves the packet
      // unchanged.
      return Arrays.copyOfRange(data, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH);
   }

   public byte getResult() {
      return data[RESULT_INDEX];
   }

   public static final class Packet6Builder extends Packet.PacketBuilder {

      public Packet6Builder setData2(byte[] data_2) {
         if (data_2.length != DATA_LENGTH) {
            throw new IllegalArgumentException("Incorrect length of the Data_2");
         }

         for (int i = 0; i < DATA_LENGTH; ++i) {
            Packet6Builder.this.data[i + DATA_OFFSET] = data_2[i];
         }

         return this;
      }

      @Override
      public Packet6Builder setHeader(byte header) {
         data[INDEX_HEADER] = header;
         return this;
      }

      @Override
      public Packet6Builder setSubtype(byte sub_type) {
         data[INDEX_SUBTYPE] = sub_type;
         return this;
      }

      /** Defines the payload type for Packet 6  */
      public Packet6Builder setPayloadType(byte payload_type) {
         if (payload_type != PAYLOAD_TYPE) {
            throw new IllegalArgumentException("Invalid payload type for packet 6");
         }
         data[INDEX_PAYLOAD_TYPE] = payload_type;
         return this;
      }

      /** Defines the result for Packet 6  */
      public Packet6Builder setResult(byte result) {
         // Only codes that ResultPacket.ResultType.isValidCode accepts are stored. Any other code
         // throws before the array is written.
         if (ResultPacket.ResultType.isValidCode(result) == false) {
            throw new IllegalArgumentException("Invalid Result Type for Packet 6");
         }
         data[RESULT_INDEX] = result;
         return this;
      }

      @Override
      public Packet6 build() {

         // In this class the payload type byte is set only by setPayloadType, which parse always
         // calls. A builder that never set it to 6 is rejected here.
         if (data[INDEX_PAYLOAD_TYPE] != PAYLOAD_TYPE) {
            throw new IllegalArgumentException("Incorrect Payload Type for Packet 6 ");
         }

         return new Packet6(this);
      }
   }
}
