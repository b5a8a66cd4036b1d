package com.obvifen.utils;

import android.os.Message;

class PickerFlingRunnable implements Runnable {

    final ScrollerNumberPicker picker;
    final int distance;

    PickerFlingRunnable(ScrollerNumberPicker picker, int distance) {
        this.picker = picker;
        this.distance = distance;
    }

    @Override
    public void run() {
        int tempFlag = Math.abs(this.distance), moveStep = 1;
        if (this.distance > 0) {
            moveStep = 1;
        } else {
            moveStep = -1;
        }

        while (--tempFlag > 0) {
            for (ScrollerNumberPicker.Item ruler : picker.itemList)
                ruler.move((moveStep) * 1);

            Message message = new Message();

            message.what = 1;

            picker.redrawHandler.sendMessage(message);

            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (ScrollerNumberPicker.Item ruler : picker.itemList)
            ruler.move((moveStep) * tempFlag);

        Message message = new Message();
        message.what = 1;
        picker.redrawHandler.sendMessage(message);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (ScrollerNumberPicker.Item ruler : picker.itemList) {
            if (ruler.isSelected()) {
                if (picker.selectListener != null)
                    picker.selectListener.onSelectEnd(ruler.id, ruler.text);
                break;
            }
        }
    }

}
