/*
 * Answers an event-bus request by building a bar-and-line chart configuration of per-station EKW
 * figures for one packing session, then publishing it to web clients. The handler opens a
 * transaction and resolves the enterprise, the GraderSystem system and its token. It then loads
 * the farm, packing shed and packing session named in the message. processGraphOptions picks a
 * dashboard configuration from the monitor and slide in the request path, or else the shed
 * default, keeps and sorts the session's enabled stations in that configuration's range, and adds
 * datasets whose data lists line up index by index with the station labels. The result goes out on
 * the DataToWebClient publisher before the request is answered.
 */
package za.co.seltavia.assist.session.server.queues.graphs;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.dashboards.DashboardConfig;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Monitor;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Listener whose handler method is bound to the SendScaleEkwGraphOptionsToWebListener event;
 * besides the injected publisher it uses the farmService and packingSessionService it gets from
 * its supertypes.
 */
@Log4j2
public class ScaleStationEkwGraphOptionsToWebListener
		extends DefaultSessionsListener
		implements TimeMappings, IUWESystem
{
	/**
	 * Guice fills this from the binding named DataToWebClient; every built chart leaves through
	 * its publish call.
	 */
	@Inject
	@Named("DataToWebClient")
	private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

	/**
	 * Runs the whole build inside one reactive transaction from the Mutiny session factory. The
	 * sender gets the reply "success" only after the transaction Uni completes. On any failure it
	 * gets code 500 with the error text, and because invoke only observes, the returned Uni still
	 * fails.
	 */
	@SuppressWarnings("unchecked")
	@VertxEventDefinition("SendScaleEkwGraphOptionsToWebListener")
	public Uni<Void> handleSendScaleEkwGraphOptionsToWeb(Message<UWEServerMessage> message)
	{
		log.trace("\ud83d\udd14 Send scale EKW graph options to web event received");

		Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		return sessionFactory.withTransaction(session -> {
			UWEServerMessage serverMessage = message.body();
			return processGraphData(session, serverMessage);
		}).onItem().invoke(() -> {
			log.trace("\u2705 Successfully processed scale EKW graph options");
			message.reply("success");
		}).onFailure().invoke(err -> {
			log.error("\u274c Failed to process scale EKW graph options", err);
			message.fail(500, "SendScaleEkwGraphOptionsToWebListener - " + err.getMessage());
		});
	}

	@SuppressWarnings("unchecked")
	private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message)
	{
		log.trace("\ud83d\udd04 Processing graph data for session: {}", session.hashCode());

		IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
		// Resolves the enterprise for this application's name, then the GraderSystem system, then
		// its identity token, strictly in that order since each step runs in the callback of the
		// one before; an error at any step is logged and passed on, skipping the rest.
		return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(token -> processGraphDataInternal(session, message, system, token))))
				.onFailure().invoke(err -> log.error("\u274c Error processing graph data: {}", err.getMessage(), err));
	}

	private Uni<Void> processGraphDataInternal(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken)
	{
		log.trace("\ud83d\udcca Processing scale EKW graph options data for session: {}", message.getPackingSessionId());

		// Loads the farm with the system and token, takes the shed from it by the message's shed
		// id as a plain call rather than a chained step, then loads the packing session by id
		// before building the chart.
		return farmService.getFarm(session, message.getFarmId(), system, identityToken)
				.chain(farm -> {
					var packingShed = farm.getPackingShed(message.getPackshedId());
					return packingSessionService.getSession(session, message.getPackingSessionId())
							.chain(packingSession -> {
								return processGraphOptions(session, message, farm, packingShed, packingSession);

							});
				}).onFailure().invoke(err -> log.error("\u274c Failed to process scale EKW graph options data", err));
	}

	/**
	 * Builds the chart configuration synchronously, publishes it and returns an already completed
	 * Uni. Any chartOptions, data, datasets or labels the request carried are kept and the new
	 * entries are appended after them, so a request holding two datasets goes out with those two
	 * first.
	 */
	private Uni<Void> processGraphOptions(Mutiny.Session session, UWEServerMessage message, Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession)
	{
		log.trace("\ud83d\udcca Processing graph options for session: {}", packingSession.getId());

		// When the request data has no chartOptions, a new empty map is used, and it is still what
		// goes back as the response data.
		Map<String, Object> chartOptions = (Map<String, Object>)message.getData().get("chartOptions");
		if (chartOptions == null)
		{
			chartOptions = new HashMap<>();
		}
		Map<String, Object> chartDataOptions = (Map<String, Object>)chartOptions.get("data");
		if (chartDataOptions == null)
		{
			chartDataOptions = new HashMap<>();
			chartOptions.put("data", chartDataOptions);
		}
		List<Map<String, Object>> dataSets = null;
		List<String> labels = null;
		// Existing lists are appended to in place; a newly made list only reaches chartDataOptions
		// at the labels and datasets puts further down.
		if (chartDataOptions.containsKey("datasets"))
		{
			dataSets = (List<Map<String, Object>>)chartDataOptions.get("datasets");
		}
		else
		{
			dataSets = new ArrayList<>();
		}
		if (chartDataOptions.containsKey("labels"))
		{
			labels = (List<String>)chartDataOptions.get("labels");
		}
		else
		{
			labels = new ArrayList<>();
		}
		List<Station<?>> allStations = packingSession.getStationsEnabled();
		// Stays null unless the request path selects a monitor slide; null falls back to the
		// shed's default configuration below.
		DashboardConfig config = null;

		if (message.getData().containsKey("url"))
		{
			Map<String, Object> url = (Map<String, Object>)message.getData().get("url");
			Object pathname = url.get("pathname");
			if (pathname != null)
			{
				String path = pathname.toString();
				//Expected formats: /monitor/NUMBER[/SLIDENO]
				if (path.startsWith("/monitor"))
				{
					try
					{
						// Splitting keeps a leading empty element, so /monitor/3/2 gives "",
						// "monitor", "3", "2": monitor 3, slide 2. A path of just /monitor leaves
						// the monitor at 0.
						String[] parts = path.split("/");
						int monitorNumber = 0;
						int slideNumber = 0;
						if (parts.length >= 3)
						{
							// A non-numeric monitor part throws into the outer catch, which leaves
							// config null so the default is used.
							monitorNumber = Integer.parseInt(parts[2]);
						}
						if (parts.length >= 4 && parts[3] != null && !parts[3].isEmpty())
						{
							try
							{
								// A bad slide part only resets the slide to 0, unlike a bad
								// monitor part.
								slideNumber = Integer.parseInt(parts[3]);
							}
							catch (NumberFormatException ignored)
							{
								slideNumber = 0;
							}
						}
						// A monitor that is absent or has an empty slideshow leaves config null,
						// so the default is used.
						Monitor monitor = packingShed.getMonitor(monitorNumber);
						if (monitor != null)
						{
							List<DashboardConfig> slideshow = new ArrayList<>(monitor.getSlideshow());
							if(!slideshow.isEmpty())
							{
								// The slide index is clamped into range: with three slides, slide
								// 7 becomes 2 and -1 becomes 0.
								if (slideNumber < 0)
								{ slideNumber = 0; }
								if (slideNumber >= slideshow.size())
								{ slideNumber = slideshow.size() - 1; }

								config = slideshow.get(slideNumber);
							}
						}
					}
					catch (Exception ex)
					{
						// Any parse or lookup failure is logged and the default configuration is
						// used instead of failing the request.
						log.warn("Failed to parse monitor/slide from path: {}", path, ex);
					}
				}
			}
		}

		if (config == null)
		{
			config = packingShed.getDefaultConfig();
		}
		DashboardConfig finalConfig = config;
		// Keeps only stations whose number lies between the configuration's start and end, both
		// included: start 5 and end 8 keep stations 5 through 8.
		allStations.removeIf(station -> station.getStationNumber().intValue() < finalConfig.getStartStation().intValue()
				|| station.getStationNumber().intValue() > finalConfig.getEndStation().intValue());
		// Ascending station order fixes the index each station holds in the labels and in every
		// dataset's data list, so label i, bar i and line point i describe the same station.
		allStations.sort(Comparator.comparing(Station::getStationNumber));

		labels.addAll(getLabels(allStations));
		chartDataOptions.put("labels", labels);

		// Datasets are appended in a fixed order: Packed, Bonus, optional Waste, Target, then the
		// optional average lines. A null showWaste counts as showing waste.
		dataSets.add(getPackedDataset(config, allStations));
		dataSets.add(getPackedBonusDataset(config, allStations));
		if (config.getShowWaste() == null || config.getShowWaste())
		{
			dataSets.add(getWasteDataset(packingSession, config, allStations));
		}
		dataSets.add(getTargetDataset(config, allStations));
		PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
		// The average waste line needs both waste shown and the bonus structure's flag, while the
		// average EKW line depends only on its own flag.
		if ((config.getShowWaste() == null || config.getShowWaste()) && bonusStructure.isShowWasteAverageLine())
		{
			dataSets.add(getAverageWasteDataset(config, allStations, bonusStructure));
		}
		if (bonusStructure.isShowAverageEkw())
		{
			dataSets.add(getAverageEkwDataset(config, allStations, bonusStructure));
		}

		chartDataOptions.put("datasets", dataSets);

		Map<String, Object> options = new HashMap<>();
		Map<String, Object> scalesOptions = new HashMap<>();
		Map<String, Object> scalesXOptions = new HashMap<>();
		Map<String, Object> scalesYOptions = new HashMap<>();
		// Stacking the x axis lets each station's Packed, Bonus and negative Waste bars share one
		// column.
		scalesXOptions.put("stacked", true);
		// The y range runs from the session's minimum waste kg up to the value getMaxEKWOrTarget
		// computes on the packing session.
		scalesYOptions.put("min", packingSession.getMinWasteKg());
		scalesYOptions.put("max", packingSession.getMaxEKWOrTarget(false,packingSession));

		chartOptions.put("options", options);
		options.put("scales", scalesOptions);
		scalesOptions.put("x", scalesXOptions);
		scalesOptions.put("y", scalesYOptions);

		Map<String, Object> plugins = new HashMap<>();
		Map<String, Object> legendPlugins = new HashMap<>();
		legendPlugins.put("display", false);
		options.put("plugins",plugins);
		// The legend entry is always sent, so a legend turned off is hidden instead of falling back
		// to the chart's default.
		plugins.put("legend", legendPlugins);
		if(config.isShowLegend())
		{
			legendPlugins.put("display", true);
		}
		Map<String, Object> titlePlugins = new HashMap<>();
		// The title entry is added only when shown, so with it off no title settings are sent at
		// all.
		if (config.isShowTitle())
		{
			titlePlugins.put("display", true);
			titlePlugins.put("text", config.getDashboardName());
			titlePlugins.put("font",Map.of("size","28"));
			plugins.put("title", titlePlugins);
		}

		Map<String, Object> tooltips = new HashMap<>();
		plugins.put("tooltip",tooltips);
		// Index mode with intersect on shows every dataset's value for a station when the pointer
		// is over one of that station's items.
		tooltips.put("mode","index");
		tooltips.put("intersect",true);

		options.put("maintainAspectRatio",false);
		options.put("responsive",true);

		log.debug("\ud83d\udce4 Publishing scale EKW graph options to web client");
		UWEServerMessage uweServerMessage = new UWEServerMessage();
		// The reply takes routing fields from the request under SET_IF_ABSENT and is marked
		// successful.
		UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
		uweServerMessage.setSuccess(true);
		uweServerMessage.getData().put("listener-name", "scaleStationEkwGraph");
		// When session_group is present after copying, a key named after the listener gets the
		// session id and listener name joined by an underscore: session 42 gives
		// scaleStationEkwGraph = 42_scaleStationEkwGraph.
		if (uweServerMessage.getData().containsKey("session_group"))
		{
			uweServerMessage.getData().put(uweServerMessage.getData().get("listener-name").toString(),
					uweServerMessage.getPackingSessionId().toString() + "_" + uweServerMessage.getData().get("listener-name"));
		}

		uweServerMessage.getData().put("data", chartOptions);
		dataToWebClientPublisher.publish(uweServerMessage);

		log.trace("\u2705 Successfully published scale EKW graph options");

		// Publishing already happened inside the transaction callback; this completed Uni lets the
		// transaction finish and the reply go out.
		return Uni.createFrom().voidItem();
	}

	/**
	 * Each station's weighed EKW goes into exactly one of Packed or Bonus, the other getting 0:
	 * with a target of 20, 18 shows as Packed 18 and Bonus 0, while 25 shows as Packed 0 and Bonus
	 * 25. A value equal to the target counts as Packed.
	 */
	protected Map<String, Object> getPackedDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations)
	{
		Map<String, Object> out = new TreeMap<>();
		out.put("type","bar");
		out.put("label","Packed");
		List<Double> data = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			if (station.getWeighedEkwCount() <= station.getTargetEkw())
			{
				data.add(station.getWeighedEkwCount());
			}
			else
			{
				data.add(0.0);
			}
		}
		out.put("backgroundColor", dashboardConfig.getPackedColour());
		out.put("borderColor", dashboardConfig.getPackedBorderColour());
		out.put("borderWidth", 1);
		out.put("color", dashboardConfig.getPackedTextColour());
		out.put("data",data);
		return out;
	}

	/**
	 * Uses the opposite test from the Packed dataset, so stacking the two bars never counts a
	 * station twice.
	 */
	protected Map<String, Object> getPackedBonusDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations)
	{
		Map<String, Object> out = new TreeMap<>();
		out.put("type","bar");
		out.put("label","Bonus");
		List<Double> data = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			if (station.getWeighedEkwCount() <= station.getTargetEkw())
			{
				data.add(0.0);
			}
			else
			{
				data.add(station.getWeighedEkwCount());
			}
		}
		out.put("backgroundColor", dashboardConfig.getBonusColour());
		out.put("borderColor", dashboardConfig.getBonusBorderColour());
		out.put("borderWidth", 1);
		out.put("color", dashboardConfig.getBonusTextColour());
		out.put("data",data);


		return out;
	}

	/**
	 * Waste is plotted below the axis: a positive weight is negated first. In EKW mode it is then
	 * divided by 4.5, so 9 kg shows as -2; otherwise it shows as -9. The label follows the same
	 * mode.
	 */
	protected Map<String, Object> getWasteDataset(PackingSession<?> packingSession,DashboardConfig dashboardConfig, List<Station<?>> filteredStations)
	{
		Map<String, Object> out = new TreeMap<>();
		PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
		out.put("type","bar");
		if(bonusStructure.isWasteAsEKW())
		{
			out.put("label","Waste EKW");
		}
		else
		{
			out.put("label","Waste");
		}

		List<Double> data = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			double totalWasteWeight = station.getTotalWasteWeight();
			if (totalWasteWeight > 0)
			{
				totalWasteWeight = totalWasteWeight * -1;
			}
			if (bonusStructure.isWasteAsEKW())
			{
				data.add(totalWasteWeight/4.5);
			}
			else
			{
				data.add(totalWasteWeight);
			}
		}
		out.put("data", data);
		out.put("backgroundColor", dashboardConfig.getWasteColour());
		out.put("borderColor", dashboardConfig.getWasteBorderColour());
		out.put("borderWidth", 1);
		out.put("color", dashboardConfig.getWasteTextColour());
		return out;
	}
	/**
	 * Draws a flat line by repeating one average value for every station, using the waste border
	 * colour for fill, border and text.
	 */
	protected Map<String, Object> getAverageWasteDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations, PackingSessionBonusStructureDTO bonusStructure)
	{
		Map<String, Object> out = new TreeMap<>();
		out.put("type","line");
		out.put("label","Avg Waste");
		double stationWithWasteCount = 0;
		double wasteTotal = 0;
		for (Station<?> filteredStation : filteredStations)
		{
			if (bonusStructure.isWasteAsEKW())
			{
				// The total adds up every station, but only stations with waste above zero are
				// counted as divisors. With waste of 6, 0 and 3, the average is 9 / 2 = 4.5, which
				// is shown as -4.5. In EKW mode each weight is first divided by 4.5, as the waste
				// bars are.
				wasteTotal += filteredStation.getTotalWasteWeight() / 4.5;
			}
			else
			{
				wasteTotal += filteredStation.getTotalWasteWeight();
			}
			if (filteredStation.getTotalWasteWeight() > 0)
			{
				stationWithWasteCount++;
			}
		}
		// With no stations counted, 0/0 would give NaN, and BigDecimal.valueOf(NaN) throws.
		// Dividing by 1 instead gives 0.
		if (stationWithWasteCount == 0)
		{
			stationWithWasteCount = 1;
		}
		Double average = wasteTotal / stationWithWasteCount;
		BigDecimal bigDecimal = BigDecimal.valueOf(average);
		// Truncates toward zero at one decimal, so 4.56 becomes 4.5, and then -4.5 after the sign
		// flip below.
		bigDecimal = bigDecimal.setScale(1,RoundingMode.DOWN);
		average = bigDecimal.doubleValue();
		if(average > 0)
		{
			average = average * -1;
		}

		List<Double> data = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			data.add(average);
		}
		out.put("data", data);
		out.put("backgroundColor", dashboardConfig.getWasteBorderColour());
		out.put("borderColor", dashboardConfig.getWasteBorderColour());
		out.put("borderWidth", 1);
		out.put("pointStyle", false);
		out.put("color", dashboardConfig.getWasteBorderColour());
		return out;
	}

	/**
	 * Only stations with weighed weight above zero add their scale EKW and are counted: totals 30,
	 * 0 and 20, where the middle station weighed nothing, give 50 / 2 = 25. With none counted the
	 * divisor becomes 1, giving 0. Unlike waste, the value stays positive.
	 */
	protected Map<String, Object> getAverageEkwDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations, PackingSessionBonusStructureDTO bonusStructure)
	{
		Map<String, Object> out = new TreeMap<>();
		out.put("type","line");
		out.put("label","Avg EKW");
		double stationWithWeightCount = 0;
		double ekwTotal = 0;
		for (Station<?> filteredStation : filteredStations)
		{
			if (filteredStation.getTotalWeighedWeight() > 0)
			{
				ekwTotal += filteredStation.getScaleTotalEkwCount();
				stationWithWeightCount++;
			}
		}
		if (stationWithWeightCount == 0)
		{
			stationWithWeightCount = 1;
		}
		Double average = ekwTotal / stationWithWeightCount;
		BigDecimal bigDecimal = BigDecimal.valueOf(average);
		// Truncates toward zero at one decimal, so 12.37 becomes 12.3.
		bigDecimal = bigDecimal.setScale(1,RoundingMode.DOWN);
		average = bigDecimal.doubleValue();

		List<Double> data = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			data.add(average);
		}
		out.put("data", data);
		out.put("backgroundColor",dashboardConfig.getMovingTargetUnderColourBorder());
		out.put("borderColor", dashboardConfig.getMovingTargetUnderColourBorder());
		out.put("borderWidth", 1);
		out.put("pointStyle", false);
		out.put("color", dashboardConfig.getMovingTargetUnderColourBorder());
		return out;
	}

	/**
	 * Plots each station's own target EKW as a line point, drawn with border width 3 against the
	 * others' 1.
	 */
	protected Map<String, Object> getTargetDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations)
	{
		Map<String, Object> out = new TreeMap<>();
		out.put("type","line");
		out.put("label","Target");
		List<Double> data = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			data.add(station.getTargetEkw());
		}
		out.put("data", data);


		out.put("backgroundColor", dashboardConfig.getTargetLineColour());
		out.put("borderColor", dashboardConfig.getTargetLineBorderColour());
		out.put("borderWidth", 3);
		out.put("color", dashboardConfig.getTargetLineColour());


		return out;
	}

	/**
	 * Label i is station i's number passed through the shared station number format, matching the
	 * data order of every dataset.
	 */
	protected List<String> getLabels(List<Station<?>> filteredStations)
	{
		List<String> labels = new ArrayList<>();
		for (Station<?> station : filteredStations)
		{
			labels.add(MessageFormats.stationNumberFormat.format(station.getStationNumber()));
		}
		return labels;
	}
}
