/*
 * Carries a single year as an int through a ByteBuffer: a varint written after the inherited part
 * and read back in parse.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

/**
 * Narrows a request to one fiscal year.
 */
public class FiscalYear extends AbstractDTO {

  private int year;

  public FiscalYear() {
  }

  public FiscalYear(Number year) {
    // A null Number gives 0, and intValue drops any fraction, so 2024.9 becomes 2024.
    this.year = year != null ? year.intValue() : 0;
  }

  @Override
  public DTOType getType() {
    return DTOType.FISCAL_YEAR;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putVarInt(year);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    year = (int) buffer.getVarInt();
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }
}
