/*
 * Plain holder for a chip's type, SPI interface entry and SPI request buffer.
 */
package chipstate;

import chip.model.SpiEntry;
import cn.zenmerel.ch347lib.chip.ChipType;
import request.RequestBuffer;

public class ChipState {
    public ChipType chip;
    public SpiEntry interfaces;
    public RequestBuffer spiPort;
}
