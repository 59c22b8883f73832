/*
 * Bundles one ticker's header info with its list of data entries.
 */
package de.melbetia.app.model;

import java.util.List;

public class DSPLiveticker {

	private DSPLivetickerInfo        liveTicker;
	private List<DSPLivetickerData>	 liveTickerData;

	public DSPLiveticker() {

	}

	public DSPLivetickerInfo getLiveTicker() {

		return this.liveTicker;
	}

	public void setLiveTicker(DSPLivetickerInfo liveTicker) {

		this.liveTicker = liveTicker;
	}

	public List<DSPLivetickerData> getLiveTickerData() {

		return this.liveTickerData;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through
	 * getLiveTickerData.
	 */
	public void setLiveTickerData(List<DSPLivetickerData> liveTickerData) {

		this.liveTickerData = liveTickerData;
	}

}
