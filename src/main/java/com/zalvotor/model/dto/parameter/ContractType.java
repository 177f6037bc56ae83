/*
 * Reference data pairing a contract code with a display name, stored as an object with an id and
 * carried over a ByteBuffer. serialize writes the inherited part and then code and name, and parse
 * reads them back in that same order.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class ContractType extends DTOWithId {

    private String contractCode;
    private String contractName;

    public ContractType() {
    }

    @Override
    public DTOType getType() {
        return DTOType.CONTRACT_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Code is written before name, and parse reads them in the same order; swapping only one
        // side would swap the two values on arrival.
        dataLength += buffer.putString(contractCode);
        dataLength += buffer.putString(contractName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        contractCode = buffer.getString();
        contractName = buffer.getString();
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContractType that = (ContractType) o;
        // Code and name both take part in equality along with the id, so renaming a contract type
        // makes it unequal to an earlier copy.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(contractCode, that.contractCode) &&
                Objects.equals(contractName, that.contractName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), contractCode, contractName);
    }
}
