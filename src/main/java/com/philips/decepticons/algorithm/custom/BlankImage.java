/*
 * Replaces every value with the bytes of one small generated BMP image. setup renders a 40 by 40
 * RGB picture once and keeps its encoded bytes, and process then returns that stored array for
 * each value, ignoring the current value. setup must run first; until then process returns null.
 */
package com.philips.decepticons.algorithm.custom;

import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.strategy.Strategy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BlankImage implements Strategy {

    private byte[] imageData;
    
    public void tearDown() {
        //no action
    }

    public <T> T process(T currentValue) {
        // The same array instance goes out on every call, so a caller that writes into it changes
        // what all later calls return.
        return (T) getImageData();
    }

    public void setup(AttributeInfo attributeInfo) throws StrategyInvalidConfigException {
        
        try {
            this.setImageData(this.generateBlankImage());
        } catch (IOException ex) {
            // An encoding failure is wrapped so that it leaves through setup's declared exception
            // type.
            throw new StrategyInvalidConfigException(ex);
        }
    }
    
    private byte[] getImageData() {
        return imageData;
    }
    
    private void setImageData(byte[] image) {
        this.imageData = image;
    }
    
    private byte[] generateBlankImage() throws IOException {
        int width = 40;
        int height = 40;

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "bmp", bos);
        
        bos.flush();
        
        return bos.toByteArray();
    }

}
