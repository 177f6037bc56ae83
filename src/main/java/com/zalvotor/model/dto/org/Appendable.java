/*
 * Gives a record that belongs to an organization a link to a bundle. The bundle's identifier goes
 * into the binary form after the inherited fields and is read back from that same position. The
 * nested enum maps stored integer type codes back to constants.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.util.ByteBuffer;

import java.util.HashMap;
import java.util.Map;

public abstract class Appendable extends OrganizationObject {
  private String bundleId;

  public String getBundleId() {
    return bundleId;
  }

  public void setBundleId(String bundleId) {
    this.bundleId = bundleId;
  }

  public abstract int getAppendableTypeId();

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    // Written after the parent's fields, and this method does not call commitSerialization itself.
    // parse reads bundleId at this same position, so the two methods must change together.
    dataLength += buffer.putString(bundleId);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    this.bundleId = buffer.getString();
  }

  public static enum Type {
    ATTACHMENT(101),
    ATTRIBUTE(102),
    INSTANCE(103),
    COLOR(130),
    COMMENT(133),
    COMPONENT(131),
    COST(134),
    DIMENSION(135),
    PACKAGING(139),
    PRICE(140),
    PRIORITY(141),
    STATUS_REPORT(142),
    SIZE(143),
    TAX(144),
    THICKNESS(145),
    INVENTORY(174),
    WAREHOUSE_IN(175),
    WAREHOUSE_OUT(176),
    WEIGHT(180);

    private static final Map<Integer, Type> lookup = new HashMap<>();

    static {
      for (Type t : Type.values()) {
        lookup.put(t.getId(), t);
      }
    }

    /**
     * Returns null for any code not declared, including a null id, because HashMap.get accepts a
     * null key. For example, reverse(131) gives COMPONENT even though it is declared after
     * COMMENT.
     */
    public static Type reverse(Integer id) {
      return lookup.get(id);
    }

    private final int id;

    private Type(int id) {
      this.id = id;
    }

    public int getId() {
      return this.id;
    }
  }
}
